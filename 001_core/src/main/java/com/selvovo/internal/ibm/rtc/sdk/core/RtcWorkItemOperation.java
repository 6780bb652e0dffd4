/*
 * Applies the edits held in a Mylyn TaskData to an RTC work item working copy, running as a
 * WorkItemOperation. The execute method checks that the project area has a configuration and
 * rejects the save when the server's modification time differs from the one in the task data. It
 * then copies changed attribute values, reconciles related-artifact references and appends new
 * comments, in that order. Only attributes whose ids were given at construction are written.
 * Relations come from the "task_relations" values and the related-artifact attribute, and are
 * diffed against the references the work item already has.
 */
package com.selvovo.internal.ibm.rtc.sdk.core;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.WorkItemOperation;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IComments;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.selvovo.client.associations.core.TaskAssociationsUtil;
import com.selvovo.client.associations.core.TaskRelation;
import com.selvovo.commons.tasks.core.ExternalLink;
import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkProjectAreaSchema;
import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkRepositoryConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.IRepositoryPerson;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.osgi.util.NLS;

class RtcWorkItemOperation extends WorkItemOperation {

	/**
	 * When true, the collision check is skipped, no existing references are loaded, and null core
	 * values leave the creation defaults in place.
	 */
	private final boolean isNewWorkItem;
	private final TaskData taskData;
	private final RtcClient client;
	/**
	 * Immutable snapshot of the attribute ids to write, taken once in the constructor;
	 * getChangedAttributes filters the server's attribute list against it.
	 */
	private final Collection<String> changedAttributeIds;

	/**
	 * Passes every root attribute as the old set, so every root attribute id counts as changed and
	 * may be written.
	 */
	public RtcWorkItemOperation(RtcClient client, TaskData taskData, boolean isNewWorkItem) {
		this(client, taskData, taskData.getRoot().getAttributes().values(), isNewWorkItem);
	}

	public RtcWorkItemOperation(RtcClient client, TaskData taskData, Collection<TaskAttribute> oldAttributes,
			boolean isNewWorkItem) {
		// Loads the work item with the full profile so that all attributes, comments and
		// references are available to execute.
		super(Messages.RtcSdkWorkItemOperation_Posting_changes, IWorkItem.FULL_PROFILE);
		this.client = client;
		this.taskData = taskData;
		this.isNewWorkItem = isNewWorkItem;
		// The copy is needed because Collections2.transform returns a lazy view over the caller's
		// collection, which could change after construction.
		this.changedAttributeIds = ImmutableSet.copyOf(getAttributeIds(oldAttributes));
	}

	private Collection<String> getAttributeIds(Collection<TaskAttribute> attributes) {
		return Collections2.transform(attributes, new Function<TaskAttribute, String>() {

			@Override
			public String apply(TaskAttribute attribute) {
				return attribute.getId();
			}

		});
	}

	/**
	 * Any URISyntaxException or CoreException raised by the steps is rewrapped as a
	 * TeamRepositoryException. The monitor is closed in the finally block even when a step throws.
	 */
	@Override
	protected void execute(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor) throws TeamRepositoryException {
		try {
			// ensure that the project area has a configuration.
			client.ensureProjectAreaHasConfiguration(workingCopy.getWorkItem().getProjectArea().getItemId(), monitor);

			detectMidairCollision(workingCopy);

			updateAttributes(workingCopy, monitor);

			updateRelations(workingCopy, monitor);

			updateComments(monitor, workingCopy);

		} catch (URISyntaxException use) {
			throw new TeamRepositoryException(use);
		} catch (CoreException e) {
			throw new TeamRepositoryException(e);
		} finally {
			monitor.done();
		}
	}

	/**
	 * Throws StaleDataException only when both timestamps exist and differ, so a missing attribute
	 * or an unset server date lets the save go ahead.
	 */
	private void detectMidairCollision(WorkItemWorkingCopy workingCopy) throws TeamRepositoryException {
		if (!isNewWorkItem) {
			Date serverModified = workingCopy.getWorkItem().modified();
			TaskAttribute modifiedAttribute = taskData.getRoot().getMappedAttribute(
					TaskAttribute.DATE_MODIFICATION);
			// NumberUtils.toLong returns 0 for blank or non-numeric text. For example, with a
			// server time of 1000, the value "1000" passes, while "abc" becomes 0 and raises the
			// stale-data error.
			if (serverModified != null && modifiedAttribute != null
					&& serverModified.getTime() != NumberUtils.toLong(modifiedAttribute.getValue())) {
				throw new StaleDataException();
			}
		}
	}

	/**
	 * Splits the monitor into two units: one for fetching the attribute list and one shared among
	 * the changed attributes.
	 */
	protected void updateAttributes(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor)
			throws TeamRepositoryException, CoreException {
		monitor.beginTask(Messages.RtcWorkItemOperation_updating_attributes, 2);

		IWorkItem workItem = workingCopy.getWorkItem();

		List<IAttribute> attributeList = client.findAllAttributes(workItem, Policy.subMonitorFor(monitor, 1));

		// only send attributes that have been modified
		Collection<IAttribute> changedAttributes = getChangedAttributes(attributeList);

		IProgressMonitor subMonitor = Policy.subMonitorFor(monitor, 1);
		subMonitor.beginTask(Messages.RtcWorkItemOperation_updating_attributes, changedAttributes.size());
		for (IAttribute curAttrib : changedAttributes) {
			// validate that the workItem has the attribute
			if (workItem.hasAttribute(curAttrib)) {
				try {
					updateAttribute(curAttrib, workingCopy, Policy.subMonitorFor(subMonitor, 1));
				} catch (Exception e) {
					// Any failure in one attribute aborts the whole update, and the message names
					// that attribute's display name, identifier and cause.
					throw new TeamRepositoryException(NLS.bind(Messages.RtcWorkItemOperation_error_updating_attribute,
							new Object[] { curAttrib.getDisplayName(), curAttrib.getIdentifier(), e.getMessage() }), e);
				}
			}
		}
		monitor.done();
	}

	/**
	 * Core attributes are mapped through RtcAttribute by their RTC key. Any other attribute is
	 * handled as an extension attribute whose type is resolved from the project area schema.
	 */
	private void updateAttribute(IAttribute curAttrib, WorkItemWorkingCopy workingCopy, IProgressMonitor monitor)
			throws TeamRepositoryException, CoreException {
		monitor.beginTask(Messages.RtcWorkItemOperation_updating_attribute, 2);

		// look up the rtc value of the current attribute
		IWorkItem workItem = workingCopy.getWorkItem();

		IWorkItemClient workItemClient = (IWorkItemClient) workingCopy.getTeamRepository().getClientLibrary(
				IWorkItemClient.class);

		// run through the standard ones first
		String rtcId = curAttrib.getIdentifier();

		RtcAttribute rtcAttrib = RtcAttribute.getCoreAttributeForRtcKey(rtcId);
		if (rtcAttrib != null) {
			Object rtcValue = rtcAttrib.getRtcValue(taskData, client.getRepositoryConfiguration());

			// if the new value is null, and we are not making a new work item ONLY then
			// look at the RTC one. If we are making a new one, then defaulted values are ones
			// set on the creation of the workItem.
			if (rtcValue == null && !isNewWorkItem) {
				// For an existing work item, a null from the task data means the attribute was
				// cleared, so RTC's own null value for that attribute is used.
				rtcValue = curAttrib.getNullValue(workItemClient.getAuditableCommon(), Policy.subMonitorFor(monitor, 2));
			}

			// The value will be null if
			// 1) the user set the value to null
			// 2) The user did not set the value and its not a new workItem
			// In either case we can set the value
			if (rtcValue != null || !isNewWorkItem) {
				workItem.setValue(curAttrib, rtcValue);
			}
		} else {
			// Extension attributes
			UUID projectAreaId = workItem.getProjectArea().getItemId();
			// Reuses the cached project area details when present and fetches them otherwise.
			RtcSdkProjectAreaSchema schema = client.getRepositoryConfigurationHandler().getOrFetchProjectAreaDetails(
					projectAreaId, Policy.subMonitorFor(monitor, 1));
			RtcAttributeType type = RtcAttribute.getAttributeType(curAttrib, schema);
			if (type == null) {
				// skip attributes without a known type, they are not updated.
				return;
			}

			// With no task-data attribute for this id, the extension attribute is left unchanged.
			TaskAttribute attribute = taskData.getRoot().getMappedAttribute(rtcId);

			if (attribute != null && type != null) {

				Object rtcValue = type.getRtcValue(attribute, client.getRepositoryConfiguration());
				// Unlike core attributes, a null here is replaced by the null value even for a new
				// work item.
				if (rtcValue == null) {
					// Some RTC values are unset in this way
					rtcValue = curAttrib.getNullValue(workItemClient.getAuditableCommon(),
							Policy.subMonitorFor(monitor, 1));
				}
				workItem.setValue(curAttrib, rtcValue);
			}
		}

		monitor.done();
	}

	private Collection<IAttribute> getChangedAttributes(Collection<IAttribute> allAttributes) {
		return Collections2.filter(allAttributes, new Predicate<IAttribute>() {

			@Override
			public boolean apply(IAttribute attribute) {
				return changedAttributeIds.contains(attribute.getIdentifier());
			}

		});
	}

	/**
	 * Only comments accepted by getNewComments are appended; comments already stored on the server
	 * are never edited.
	 */
	protected void updateComments(IProgressMonitor monitor, WorkItemWorkingCopy workingCopy) throws CoreException {

		IWorkItem workItem = workingCopy.getWorkItem();

		RtcSdkRepositoryConfiguration repoConfig = client.getRepositoryConfiguration();

		for (TaskCommentMapper mapper : getNewComments(workItem)) {
			addCommentToRTC(mapper, workItem, repoConfig, monitor);
		}

	}

	/**
	 * Removals and additions are computed against the same snapshot of existing references before
	 * either one is applied.
	 */
	protected void updateRelations(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor)
			throws URISyntaxException, CoreException, TeamRepositoryException {

		// Each value is expected to be a relation string; values that TaskAssociationsUtil cannot
		// parse are ignored when additions are computed.
		TaskAttribute relations = taskData.getRoot().getAttribute("task_relations");
		List<String> newRelations = relations == null ? Collections.<String> emptyList() : relations.getValues();

		// Get existing relations (i.e. comming from the backing repository)
		List<IReference> existingRelatedArtifacts = isNewWorkItem ? Collections.<IReference> emptyList()
				: client.getAllReferences(workingCopy.getWorkItem(), monitor);

		List<ExternalLink> externalLinks = getExternalLinks();

		// For each existing relation, check if it is still in the new list of relations
		List<IReference> relatedArtifactsToRemove = getRelatedArtifactsToRemove(newRelations, externalLinks,
				existingRelatedArtifacts);

		// For each new relation, check if it is already present in the existing list of relations
		List<IReference> relatedArtifactsToAdd = getRelatedArtifactsToAdd(newRelations, externalLinks,
				existingRelatedArtifacts);

		// Add/Remove the relations accordingly
		putRelations(workingCopy, relatedArtifactsToAdd, relatedArtifactsToRemove);
	}

	/**
	 * The list from getTaskRelationsToAdd is a new ArrayList, so appending the external links to
	 * it affects no other list.
	 */
	private List<IReference> getRelatedArtifactsToAdd(List<String> newRelations, List<ExternalLink> externalLinks,
			List<IReference> existingRelatedArtifacts) throws URISyntaxException {
		List<IReference> relatedArtifactsToAdd = getTaskRelationsToAdd(newRelations, existingRelatedArtifacts);
		relatedArtifactsToAdd.addAll(getExternalLinksToAdd(externalLinks, existingRelatedArtifacts));
		return relatedArtifactsToAdd;
	}

	private List<IReference> getExternalLinksToAdd(List<ExternalLink> externalLinks,
			List<IReference> existingRelatedArtifacts) {
		List<IReference> externalLinksToAdd = new ArrayList<IReference>();
		for (ExternalLink externalLink : externalLinks) {
			if (!containsExternalLink(externalLink, existingRelatedArtifacts)) {
				// A blank label falls back to the URI text; for example, the label "  " on a link
				// to a page becomes that page's URI string.
				String label = StringUtils.defaultIfBlank(externalLink.getLabel(), externalLink.getUri().toString());
				// The extra info is null here, which is how getRelatedArtifactsToRemove later
				// recognises such references as external links rather than task relations.
				externalLinksToAdd.add(IReferenceFactory.INSTANCE.createReferenceFromURI(externalLink.getUri(), label,
						null));
			}
		}
		return externalLinksToAdd;
	}

	private boolean containsExternalLink(ExternalLink externalLink, List<IReference> existingRelatedArtifacts) {
		for (IReference relatedArtifact : existingRelatedArtifacts) {
			if (relatedArtifact.createURI().equals(externalLink.getUri())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A missing related-artifact attribute is treated as malformed task data, while a blank value
	 * simply means there are no links.
	 */
	private List<ExternalLink> getExternalLinks() throws CoreException {
		TaskAttribute relatedArtifact = taskData.getRoot().getAttribute(
				RtcCoreAttributes.RELATED_ARTIFACT);
		if (relatedArtifact == null) {
			throw new CoreException(new Status(Status.ERROR, RtcCorePlugin.PLUGIN_ID,
					Messages.RtcWorkItemOperation_Invalid_task_data_no_related_artifacts_attribute_found));
		}
		if (StringUtils.isBlank(relatedArtifact.getValue())) {
			return Collections.emptyList();
		}
		try {
			return client.getConnector().getRepositoryConnectorAdapter()
					.createExternalLinkMapper(relatedArtifact).getExternalLinks();
		} catch (Exception e) {
			// Any parsing failure is reported together with the raw attribute value so that the
			// bad data can be found.
			throw new CoreException(new Status(Status.ERROR, RtcCorePlugin.PLUGIN_ID, NLS.bind(
					Messages.RtcWorkItemOperation_Related_artifacts_attribute_contains_invalid_data_0,
					relatedArtifact.getValue()), e));
		}
	}

	/**
	 * Additions use the related-artifact end point, and removals take out the exact existing
	 * reference objects.
	 */
	private void putRelations(WorkItemWorkingCopy workingCopy, List<IReference> relationsToAdd,
			List<IReference> relationsToRemove) {
		for (IReference curRelation : relationsToAdd) {
			workingCopy.getReferences().add(WorkItemEndPoints.RELATED_ARTIFACT, curRelation);
		}

		for (IReference curRelation : relationsToRemove) {
			workingCopy.getReferences().remove(curRelation);
		}
	}

	/**
	 * References whose extra info is no relation string are treated as external links and matched
	 * by URI, as on read. The others are task relations and matched by their relation string.
	 */
	private List<IReference> getRelatedArtifactsToRemove(List<String> newRelationsList,
			List<ExternalLink> externalLinks, List<IReference> existingRelationsList) {
		List<IReference> relationsToRemove = new ArrayList<IReference>();

		for (IReference curRelation : existingRelationsList) {
			String relationLink = curRelation.getExtraInfo();
			if (TaskAssociationsUtil.getRelationFromRelationString(relationLink) == null) {
				if (!containsRelatedArtifact(externalLinks, curRelation)) {
					relationsToRemove.add(curRelation);
				}
			} else {
				// Only an exact string match keeps the relation, so any change to its text results
				// in one removal plus one addition.
				if (!containsRelatedArtifact(newRelationsList, relationLink)) {
					relationsToRemove.add(curRelation);
				}
			}
		}
		return relationsToRemove;
	}

	private boolean containsRelatedArtifact(List<ExternalLink> externalLinks, IReference curRelation) {
		for (ExternalLink externalLink : externalLinks) {
			if (externalLink.getUri().equals(curRelation.createURI())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns false for text that does not parse as a relation, even when that text is in the
	 * list.
	 */
	private boolean containsRelatedArtifact(List<String> newRelationsList, String relationLink) {
		if (TaskAssociationsUtil.getRelationFromRelationString(relationLink) != null) {
			if (newRelationsList.contains(relationLink)) {
				return true;
			}
		}
		return false;
	}

	private List<IReference> getTaskRelationsToAdd(List<String> newRelationsList,
			List<IReference> existingRelationsList) throws URISyntaxException {
		List<IReference> relationsToAdd = new ArrayList<IReference>();
		// go through the new relation list and see if it is in the list for existing ones...
		for (String curRelation : newRelationsList) {
			// Strings that do not parse are skipped, so malformed entries never become references.
			TaskRelation relation = TaskAssociationsUtil.getRelationFromRelationString(curRelation);

			if (relation != null) {
				// The URL is used as both the URI and the label, and the relation's string form
				// goes into the extra info that getRelatedArtifactsToRemove matches on.
				IURIReference reference = IReferenceFactory.INSTANCE.createReferenceFromURI(
						new URI(relation.getUrl()), relation.getUrl(), relation.toString());

				// The duplicate check relies on IReference equality between this freshly built
				// reference and the ones loaded from the server.
				if (!existingRelationsList.contains(reference)) {
					relationsToAdd.add(reference);
				}
			}
		}

		return relationsToAdd;
	}

	/**
	 * Both the stored comment attributes and the new-comment attribute are examined, and each is
	 * turned into a mapper before it is filtered.
	 */
	private List<TaskCommentMapper> getNewComments(IWorkItem workItem) {
		List<TaskCommentMapper> newCommentList = new ArrayList<TaskCommentMapper>();
		for (TaskAttribute attribute : taskData.getRoot().getAttributes().values()) {
			if (isCommentAttribute(attribute)) {
				TaskCommentMapper mapper = createCommentMapper(attribute);

				// if the comment is new...then add it.
				String commentId = mapper.getCommentId();
				// Comment ids that start with this work item's UUID are treated as already stored.
				// The mapper built for the new-comment attribute gets no comment id set in
				// createCommentMapper, so it does not pass this check.
				boolean isExistingComment = StringUtils.startsWith(commentId, workItem.getItemId().getUuidValue());
				// An empty new-comment box is dropped here, so no blank comment is ever sent.
				boolean hasComment = StringUtils.isNotEmpty(mapper.getText());

				// add it to the list
				if (!isExistingComment && hasComment) {
					newCommentList.add(mapper);
				}
			}
		}
		return newCommentList;
	}

	private TaskCommentMapper createCommentMapper(TaskAttribute attribute) {
		TaskCommentMapper mapper;
		// Only the new-comment attribute is built by hand: it is stamped with the current time,
		// and its author is taken from a child author attribute or, failing that, from the
		// repository user name.
		if (attribute.getId().equals(TaskAttribute.COMMENT_NEW)) {
			mapper = new TaskCommentMapper();
			mapper.setCreationDate(new Date());
			mapper.setText(attribute.getValue());

			TaskRepository repository = client.getTaskRepository();

			TaskAttribute authorAttribute = attribute.getAttribute(TaskAttribute.COMMENT_AUTHOR);
			String userName = null;
			if (authorAttribute != null) {
				userName = authorAttribute.getValue();
			} else {
				userName = repository.getUserName();
			}

			IRepositoryPerson author = repository.createPerson(userName);
			mapper.setAuthor(author);
		} else {
			mapper = TaskCommentMapper.createFrom(attribute);
		}
		return mapper;
	}

	private boolean isCommentAttribute(TaskAttribute attribute) {
		String id = attribute.getId();
		if (id.startsWith(TaskAttribute.PREFIX_COMMENT) || id.equals(TaskAttribute.COMMENT_NEW)) {
			return true;
		}
		return false;
	}

	/**
	 * The Mylyn author id is mapped to an RTC contributor UUID through the repository
	 * configuration, and that contributor is then loaded from the server.
	 */
	private void addCommentToRTC(TaskCommentMapper mapper, IWorkItem workItem,
			RtcSdkRepositoryConfiguration repoConfig, IProgressMonitor monitor) throws CoreException {
		IComments commentsHolder = workItem.getComments();
		String authorId = mapper.getAuthor().getPersonId();
		UUID contributorId = repoConfig.getContributor(authorId);

		IContributor contributor;
		try {
			contributor = contributorId == null ? null : client.getContributor(contributorId, monitor);
		} catch (TeamRepositoryException e) {
			throw RtcUtil.asCoreException(NLS.bind(Messages.RtcSdkWorkItemOperation_Comment_author_not_valid_contributor,
					authorId), e);
		}

		// An author with no mapping, or with a mapping that resolves to no contributor, aborts the
		// whole operation instead of posting the comment under another user.
		if (contributorId == null || contributor == null) {
			throw new CoreException(new Status(Status.ERROR, RtcCorePlugin.PLUGIN_ID, NLS.bind(
					Messages.RtcSdkWorkItemOperation_Comment_author_not_valid_contributor, authorId)));
		}

		// The comment text is taken as XML text, so markup in it is kept rather than escaped.
		XMLString htmlText = XMLString.createFromXMLText(mapper.getText());
		IComment newComment = commentsHolder.createComment(contributor, htmlText);
		// The comment is appended to the working copy's comment list and is saved together with
		// the rest of the work item.
		commentsHolder.append(newComment);
	}
}
