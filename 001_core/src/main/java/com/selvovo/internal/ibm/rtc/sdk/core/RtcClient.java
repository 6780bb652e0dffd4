/*
 * Connects Mylyn task handling to a team repository's work item client, in both directions.
 * Reading turns a work item into TaskData: its attributes go in first, then a full read adds
 * attachments, links, comments and workflow options. Writing checks the task data and hands it to
 * RtcWorkItemOperation to create or update the work item. Stored queries and batch reads also push
 * TaskData into a TaskDataCollector. Each server call resolves the ITeamRepository from the task
 * repository URL and, where needed, logs in first. Project area details are loaded into the
 * configuration handler before any attribute is mapped.
 */
package com.selvovo.internal.ibm.rtc.sdk.core;

import com.ibm.team.links.client.ILinkManager;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.IQueryClient;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.WorkItemOperation;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.selvovo.client.associations.core.TaskAssociationsUtil;
import com.selvovo.client.associations.core.TaskRelation;
import com.selvovo.client.associations.core.TaskRelationsMapper;
import com.selvovo.commons.core.util.TasktopStatusHandler;
import com.selvovo.commons.tasks.core.ExternalLink;
import com.selvovo.commons.tasks.core.ExternalLinkMapper;
import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkRepositoryConfiguration;
import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkRepositoryConfigurationHandler;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.mylyn.commons.core.CoreUtil;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.IRepositoryPerson;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMetaData;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.osgi.util.NLS;

/**
 * Per-repository client that does the server work behind the connector; it keeps no server objects
 * itself and asks for the team repository and client libraries on each call.
 */
public class RtcClient {

	/**
	 * Mylyn repository whose URL picks the team repository and which creates the person objects
	 * put into the task data.
	 */
	private final TaskRepository taskRepository;
	/**
	 * Cached repository metadata, such as contributor user ids and names; filled in on demand
	 * through the configuration handler.
	 */
	private final RtcSdkRepositoryConfiguration repositoryConfiguration;

	public RtcClient(TaskRepository taskRepository, RtcSdkRepositoryConfiguration config) {
		this.taskRepository = taskRepository;
		this.repositoryConfiguration = config;
	}

	public RtcSdkRepositoryConfiguration getRepositoryConfiguration() {
		return repositoryConfiguration;
	}

	/**
	 * Fetches the bare configuration only when the cached one has none, so repeated calls cost one
	 * check after the first fetch.
	 */
	public void ensureConfiguration(final IProgressMonitor monitor) throws CoreException {
		if (!getRepositoryConfiguration().hasBareConfig()) {
			getRepositoryConfigurationHandler().fetchBareConfiguration(monitor);
		} else {
			monitor.worked(1); // monitor requires at least some work
		}
	}

	/**
	 * Looked up on every call through the connector's client manager, keyed by this task
	 * repository, so the handler is shared with other users of the same repository.
	 */
	protected RtcSdkRepositoryConfigurationHandler getRepositoryConfigurationHandler() {
		return getConnector().getClientManager().getRepositoryConfigurationHandler(taskRepository);
	}

	protected RtcConnector getConnector() {
		return RtcCorePlugin.getConnector();
	}

	/**
	 * Return the ITeamRepository for this task repository's URL
	 */
	public ITeamRepository getTeamRepository() {
		// Resolved again on each call, so a removed or replaced team repository shows up here
		// without any reset.
		return RtcUtil.getRtcTeamRepository(taskRepository.getRepositoryUrl());
	}

	public TaskRepository getTaskRepository() {
		return taskRepository;
	}

	/**
	 * Calls validateLogin only when the session is not already logged in, so callers can use it
	 * before every server call at little cost.
	 */
	public void ensureLoggedIn(final IProgressMonitor monitor) throws CoreException {
		if (!getTeamRepository().loggedIn()) {
			RtcUtil.validateLogin(taskRepository, monitor);
		}
	}

	// Task Management Methods
	// ------------------------------------

	public TaskData createTaskData(String taskId, IProgressMonitor monitor) throws CoreException {
		// The incoming id is encoded and may hold either a numeric work item id or a UUID string;
		// decoding must come before the number test below.
		String id = CoreUtil.decode(taskId);

		IWorkItem workItem = getWorkItemFromIdOrUuid(id, monitor);
		// Returns null rather than throwing when the lookup yields no work item, so callers must
		// handle a missing task.
		if (workItem == null) {
			return null;
		}

		// The project area's details must be in the configuration handler before attributes are
		// mapped, so this call comes before the task data is built.
		ensureProjectAreaHasConfiguration(workItem.getProjectArea().getItemId(), monitor);
		return createTaskData(workItem, monitor);

	}

	/**
	 * Goes through the same client manager lookup as getRepositoryConfigurationHandler;
	 * getOrFetchProjectAreaDetails loads the details only when they are not already held.
	 */
	public void ensureProjectAreaHasConfiguration(final UUID projectArea, final IProgressMonitor monitor)
			throws CoreException {
		RtcSdkClientManager clientManager = getConnector().getClientManager();
		RtcSdkRepositoryConfigurationHandler configurationHandler = clientManager
				.getRepositoryConfigurationHandler(taskRepository);
		configurationHandler.getOrFetchProjectAreaDetails(projectArea, monitor);
	}

	/**
	 * Always builds full task data, with attachments, links, comments and workflow options.
	 */
	public TaskData createTaskData(IWorkItem workItem, IProgressMonitor monitor) throws CoreException {
		return createTaskData(workItem, false, monitor);
	}

	/**
	 * Builds task data keyed by the encoded UUID, even when the caller looked the item up by
	 * numeric id. When partial is true it stops after the attributes, URL and UUID, which is how
	 * query results are filled in cheaply.
	 */
	private TaskData createTaskData(IWorkItem workItem, final boolean partial, IProgressMonitor monitor)
			throws CoreException {
		String itemId = workItem.getItemId().getUuidValue();

		// 125 ticks in all: 15 for finding attributes, 30 for reading them, and the rest rescaled
		// by getTaskDataExtras for a full read.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 125);
		subMonitor.subTask(NLS.bind(Messages.RtcClient_Retrieving_Task, workItem.getId()));
		try {

			TaskData data = new TaskData(getConnector().getTaskDataHandler().getAttributeMapper(taskRepository),
					IRtcCoreConstants.CONNECTOR_KIND, taskRepository.getRepositoryUrl(), CoreUtil.encode(itemId));
			// Takes the project area's attributes plus the item's custom ones, so each populated
			// value has a definition to map against.
			List<IAttribute> attributeList = getAttributesForWorkItem(workItem, subMonitor.newChild(15));

			SubMonitor attributeReadMonitor = subMonitor.newChild(30);
			for (IAttribute curAttrib : attributeList) {
				RtcAttribute.populateTaskDataFromRtcAttribute(data, curAttrib, workItem, this, monitor);
				attributeReadMonitor.worked(1);
			}

			// URL and item UUID are set after the attribute loop, so these values are the last
			// ones written.
			RtcCoreAttributes.URL.createAndSetAttribute(data, getWorkItemURI(workItem).toString());
			RtcCoreAttributes.ITEM_UUID.createAndSetAttribute(data, workItem.getItemId());

			if (!partial) {
				getTaskDataExtras(data, workItem, subMonitor);
			}
			// Marked partial so Mylyn knows to fetch the full data later before showing or editing
			// the task.
			data.setPartial(partial);
			return data;
		} catch (TeamRepositoryException e) {
			// Server errors become a CoreException; the finally block still closes the monitor on
			// every path.
			throw RtcUtil.asCoreException(Messages.RtcSdkClient_Failed_create_work, e);
		} finally {
			subMonitor.done();
		}
	}

	/**
	 * Rescales the rest of the monitor to 55 ticks and splits it 25 attachments, 5 links, 20
	 * comments, 5 workflow, which sums to exactly 55.
	 */
	private void getTaskDataExtras(TaskData data, IWorkItem workItem, SubMonitor subMonitor)
			throws TeamRepositoryException {
		subMonitor.setWorkRemaining(55);
		// Now the extra stuff
		addAllAttachments(data, workItem, subMonitor.newChild(25));
		addAllRelated(data, workItem, subMonitor.newChild(5));
		addAllComments(data, workItem, subMonitor.newChild(20));
		addWorkflow(data, workItem, subMonitor.newChild(5));
	}

	/**
	 * Creates full TaskData for each of the encoded UUIDs in taskIds and passes it to the collector. IDs that cannot
	 * be parsed are reported to the collector as failed.
	 */
	public void getMultiTaskData(Set<String> taskIds, TaskDataCollector collector, IProgressMonitor monitor)
			throws CoreException {
		try {
			// Four ticks: one for building handles, one for fetching items, then ticks handed out
			// per item inside the loop and a last one at the end.
			monitor.beginTask(Messages.RtcClient_Retrieving_Tasks, 4);
			// Bad ids are reported to the collector inside this call and left out of the list, so
			// one bad id does not stop the others.
			List<IWorkItemHandle> workItemHandles = getWorkItemHandlesFromIdOrUuids(taskIds, collector,
					Policy.subMonitorFor(monitor, 1));

			List<IWorkItem> workItems = getWorkItemsFromHandles(workItemHandles, Policy.subMonitorFor(monitor, 1));
			// An empty result skips the loop, so the collector gets nothing more than the failures
			// already reported.
			if (CollectionUtils.isNotEmpty(workItems)) {
				TaskData taskData;
				monitor.subTask(Messages.RtcClient_creating_new_task);
				for (IWorkItem workItem : workItems) {
					// Each item may belong to a different project area, so configuration is
					// checked for every item and not once per batch.
					ensureProjectAreaHasConfiguration(workItem.getProjectArea().getItemId(),
							Policy.subMonitorFor(monitor, 1));
					taskData = createTaskData(workItem, Policy.subMonitorFor(monitor, 1));
					collector.accept(taskData);
				}
				monitor.worked(1);
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Fills the state and resolution attributes' option lists from the item's workflow, so an
	 * editor can offer valid choices. It does nothing when the task data has no state attribute.
	 */
	private void addWorkflow(TaskData data, IWorkItem workItem, final IProgressMonitor monitor)
			throws TeamRepositoryException {
		TaskAttribute internalStateAttribute = RtcCoreAttributes.STATE.getAttribute(data);
		if (internalStateAttribute == null) {
			return;
		}
		TaskAttribute internalResolutionAttribute = RtcCoreAttributes.RESOLUTION.getAttribute(data);

		IWorkItemClient workItemClient = getWorkItemClient();
		IWorkflowInfo workflowInfo = workItemClient.findWorkflowInfo(workItem, monitor);

		// Old options are cleared before the workflow is read, so if the workflow lists no states
		// the attribute is left with no options at all.
		internalStateAttribute.clearOptions();
		if (internalResolutionAttribute != null) {
			internalResolutionAttribute.clearOptions();
		}

		Identifier[] allStateIds = workflowInfo.getAllStateIds();
		if (allStateIds == null) {
			return;
		}

		// Options are keyed by the workflow's string identifier and labelled with the display
		// name, for example identifier to "In Progress".
		for (Identifier<IState> stateId : allStateIds) {
			String stateIdentifier = stateId.getStringIdentifier();
			String stateName = workflowInfo.getStateName(stateId);
			internalStateAttribute.putOption(stateIdentifier, stateName);
			// Resolutions are gathered from every state into one attribute, so the list holds the
			// resolutions of all states together and not just the current one.
			if (internalResolutionAttribute != null) {
				Identifier[] resolutionIds = workflowInfo.getStateResolutionIds(stateId);
				if (resolutionIds != null) {
					for (Identifier<IResolution> resolutionId : resolutionIds) {
						String resolutionIdentifier = resolutionId.getStringIdentifier();
						String resolutionName = workflowInfo.getResolutionName(resolutionId);
						internalResolutionAttribute.putOption(resolutionIdentifier, resolutionName);
					}
				}
			}
		}
	}

	public IWorkItemClient getWorkItemClient() {
		return (IWorkItemClient) getTeamRepository().getClientLibrary(IWorkItemClient.class);
	}

	/**
	 * Creates a work item based on data in the given task data. Returns the new work item UUID. The returned uuid is
	 * <strong>encoded</strong>.
	 */
	public String createRtcTask(TaskData taskData, IProgressMonitor monitor) throws CoreException {
		// 101 ticks: 1 for configuration, 25 for the type lookup, 50 for the operation;
		// ensureLoggedIn gets the raw monitor.
		SubMonitor progress = SubMonitor.convert(monitor, 101);
		ensureConfiguration(progress.newChild(1));
		IWorkItemClient workItemClient = getWorkItemClient();
		ensureLoggedIn(monitor);

		// Validate pre-conditions are met
		TaskAttribute kindAttr = taskData.getRoot().getMappedAttribute(TaskAttribute.TASK_KIND);
		String taskKind = kindAttr == null ? null : kindAttr.getValue();
		if (StringUtils.isEmpty(taskKind)) {
			throw new CoreException(new Status(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID,
					Messages.RtcSdkClient_No_work_specified));
		}

		// The product attribute must hold the project area UUID string, because it is parsed with
		// UUID.valueOf just below.
		TaskAttribute projectAttr = taskData.getRoot().getMappedAttribute(TaskAttribute.PRODUCT);
		String projectStr = projectAttr == null ? null : projectAttr.getValue();
		if (StringUtils.isEmpty(projectStr)) {
			throw new CoreException(new Status(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID,
					Messages.RtcSdkClient_No_project_area_specified));
		}

		// Find the work item type in the project area.

		@SuppressWarnings("unchecked")
		IProjectAreaHandle projectArea = (IProjectAreaHandle) workItemClient.getAuditableCommon()
				.createAuditableHandle(IProjectArea.ITEM_TYPE, UUID.valueOf(projectStr), null);
		// A null type means the kind is not defined in that project area; the error message names
		// both the kind and the project.
		IWorkItemType workItemType = RtcUtil.getWorkItemType(getTeamRepository(), projectArea, taskKind,
				progress.newChild(25));
		if (workItemType == null) {
			throw new CoreException(new Status(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID, NLS.bind(
					Messages.RtcSdkUtil_Could_not_find_project_work, taskKind, projectStr)));
		}

		// Do the work to create the work item.

		WorkItemOperation workItemOperation = new RtcWorkItemOperation(this, taskData, true);
		try {
			List<?> workItems = workItemOperation.run(Collections.singletonList(workItemType), progress.newChild(50));
			// The first result must be a work item handle, since its UUID becomes the new task id.
			if (workItems.isEmpty() || !(workItems.get(0) instanceof IWorkItemHandle)) {
				throw new CoreException(new Status(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID,
						Messages.RtcSdkClient_No_work_items_created));
			}
			IWorkItemHandle newWorkItem = (IWorkItemHandle) workItems.get(0);
			// Encoded in the same way as task data ids, so the returned id matches what
			// createTaskData produces for the same item.
			return CoreUtil.encode(newWorkItem.getItemId().getUuidValue());
		} catch (TeamRepositoryException e) {
			throw RtcUtil.asCoreException(Messages.RtcSdkClient_Error_creating_WorkItem, e);
		}
	}

	/**
	 * Updates the server with information from the given task data and the specified collection of old attributes.
	 */
	public void updateRtcTask(TaskData taskData, Collection<TaskAttribute> oldAttributes, IProgressMonitor monitor)
			throws CoreException {
		// 100 ticks split 10 login, 40 configuration, 50 running the operation.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// Task ids are stored encoded; decoding yields the raw UUID string that UUID.valueOf
		// expects.
		String taskId = CoreUtil.decode(taskData.getTaskId());
		ensureLoggedIn(progress.newChild(10));
		ensureConfiguration(progress.newChild(40));

		try {
			IWorkItemHandle handle = (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(getTeamRepository(),
					UUID.valueOf(taskId), null);
			if (handle == null) {
				throw new CoreException(new Status(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID, NLS.bind(
						Messages.RtcSdkClient_Could_not_find_WorkItem, taskId)));
			}
			// The old attributes let the operation tell which values the user changed before it
			// writes to the server.
			new RtcWorkItemOperation(this, taskData, oldAttributes, false).run(handle, progress.newChild(50));
		} catch (TeamRepositoryException e) {
			throw RtcUtil.asCoreException(NLS.bind(Messages.RtcSdkClient_Error_updating_WorkItem, taskData.getTaskId()),
					e);
		}
	}

	/**
	 * Get the combination of the attributes for the workitem's project area and the workitem's custom attributes
	 * 
	 * @return all attributes for a work item
	 */
	private List<IAttribute> getAttributesForWorkItem(IWorkItem workItem, final IProgressMonitor monitor)
			throws TeamRepositoryException {
		// Custom attributes are fetched one at a time through the configuration handler's
		// get-or-fetch, so ones already cached cost no server call.
		IWorkItemClient workItemClient = getWorkItemClient();
		List<IAttribute> attributesByProjectArea = workItemClient.findAttributes(workItem.getProjectArea(), monitor);
		List<IAttribute> allAttributes = new ArrayList<IAttribute>();
		allAttributes.addAll(attributesByProjectArea);

		List<IAttributeHandle> customAttributeHandles = workItem.getCustomAttributes();
		for (IAttributeHandle handle : customAttributeHandles) {
			IAttribute attribute = getRepositoryConfigurationHandler().getOrFetchAttribute(handle, monitor);
			allAttributes.add(attribute);
		}
		return allAttributes;
	}

	/**
	 * Only resolved items that are attachments are added; other link targets are skipped.
	 */
	private void addAllAttachments(TaskData data, IItemHandle workItem, IProgressMonitor monitor)
			throws TeamRepositoryException {
		for (IItem curItem : getAttachmentItems(workItem, monitor)) {
			if (curItem instanceof IAttachment) {
				addAttachmentToData(data, (IAttachment) curItem, monitor);
			}
		}
	}

	/**
	 * Follows the attachment link type out of the work item, keeps only targets that are item
	 * references, then fetches all of them in one batch call.
	 */
	private List<IItem> getAttachmentItems(IItemHandle workItem, IProgressMonitor monitor)
			throws TeamRepositoryException {
		ILinkManager linkManager = (ILinkManager) getTeamRepository().getClientLibrary(ILinkManager.class);
		ILinkQueryPage queryPage = linkManager.findLinksBySource("com.ibm.team.workitem.linktype.attachment", //$NON-NLS-1$
				IReferenceFactory.INSTANCE.createReferenceToItem(workItem), monitor);
		ILinkCollection allLinks = queryPage.getAllLinksFromHereOn();

		List<IItemHandle> itemHandleList = new ArrayList<IItemHandle>();
		for (ILink curLink : allLinks) {
			IReference curRef = curLink.getTargetRef();
			if (curRef.isItemReference()) {
				itemHandleList.add((IItemHandle) curRef.resolve());
			}
		}

		List<?> fullItems = getTeamRepository().itemManager().fetchCompleteItems(itemHandleList, 1, monitor);
		return RtcUtil.cast(fullItems, IItem.class);

	}

	private void addAttachmentToData(TaskData data, IAttachment attachment, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// The attachment UUID is used both in the attribute key after the attachment prefix and as
		// the attachment id, so each attachment gets its own attribute.
		String attachmentUuid = attachment.getItemId().getUuidValue();
		TaskAttribute attachmentAttribute = data.getRoot().createAttribute(
				TaskAttribute.PREFIX_ATTACHMENT + attachmentUuid);
		TaskAttachmentMapper mapper = new TaskAttachmentMapper();
		IRepositoryPerson person = createRepositoryPerson(attachment.getCreator().getItemId());
		if (person != null) {
			mapper.setAuthor(person);
		}
		IContent content = attachment.getContent();
		mapper.setDescription(attachment.getDescription());
		mapper.setFileName(attachment.getName());
		// The download URL is the absolute location of the attachment item on this repository.
		mapper.setUrl(Location.itemLocation(attachment, getTeamRepository().getRepositoryURI()).toAbsoluteUri()
				.toString());
		mapper.setLength(content.getRawLength());
		mapper.setAttachmentId(attachmentUuid);
		mapper.setPatch(false); // no attribute on IAttachment (and related types) for this
		mapper.setDeprecated(false); // see above
		mapper.setCreationDate(attachment.getCreationDate());
		mapper.setContentType(content.getContentType());

		mapper.applyTo(attachmentAttribute);
	}

	/**
	 * Maps a contributor UUID to a Mylyn person using the cached configuration; the unassigned
	 * contributor becomes a person with an empty id and an empty name.
	 */
	public IRepositoryPerson createRepositoryPerson(final UUID contribHandle) {
		String userId;
		String username;
		if (repositoryConfiguration.isUnassignedContributor(contribHandle)) {
			userId = "";
			username = "";
		} else {
			userId = getRepositoryConfiguration().getUserIdForContributor(contribHandle);
			username = getRepositoryConfiguration().getUserNameForContributor(contribHandle);
		}

		IRepositoryPerson person = taskRepository.createPerson(userId);
		person.setName(username);
		return person;
	}

	/**
	 * Uses the cached configuration to turn the UUID into a user id, then asks the server's
	 * contributor manager for that user id.
	 */
	public IContributor getContributor(UUID contribHandle, IProgressMonitor monitor) throws TeamRepositoryException {
		return getTeamRepository()
				.contributorManager()
				.fetchContributorByUserId(getRepositoryConfiguration().getUserIdForContributor(contribHandle), monitor);
	}

	/**
	 * The external links attribute is created first, so it exists even when the work item has no
	 * related links.
	 */
	private void addAllRelated(TaskData data, IItemHandle workItem, IProgressMonitor monitor)
			throws TeamRepositoryException {

		RtcCoreAttributes.getOrCreateExternalLinksAttribute(data);
		List<IReference> allReferences = getAllReferences(workItem, monitor);

		// A reference whose extra info parses as a task relation goes to the relations attribute;
		// every other reference becomes an external link.
		for (IReference reference : allReferences) {
			if (isTaskRelation(reference)) {
				addTaskRelation(data, reference);
			} else {
				addExternalLink(data, reference);
			}
		}
	}

	/**
	 * Returns the target of every related-artifact link from the work item, whatever kind of
	 * reference it is.
	 */
	public List<IReference> getAllReferences(IItemHandle workItem, IProgressMonitor monitor)
			throws TeamRepositoryException {
		ILinkManager linkManager = (ILinkManager) getTeamRepository().getClientLibrary(ILinkManager.class);
		ILinkQueryPage queryPage = linkManager.findLinksBySource(
				RtcCoreAttributes.RELATED_ARTIFACT, IReferenceFactory.INSTANCE
						.createReferenceToItem(workItem), monitor);
		ILinkCollection allLinks = queryPage.getAllLinksFromHereOn();

		List<IReference> allReferences = new ArrayList<IReference>();
		for (ILink link : allLinks) {
			allReferences.add(link.getTargetRef());
		}
		return allReferences;
	}

	private void addExternalLink(TaskData data, IReference reference) {
		TaskAttribute attribute = RtcCoreAttributes.getOrCreateExternalLinksAttribute(data);
		ExternalLinkMapper mapper = getConnector().getRepositoryConnectorAdapter().createExternalLinkMapper(attribute);

		// The existing links are copied, the new one appended and the list written back, so links
		// collect across calls instead of replacing one another.
		ArrayList<ExternalLink> links = new ArrayList<ExternalLink>(mapper.getExternalLinks());
		links.add(ExternalLink.create(reference.createURI(), reference.getComment()));
		mapper.setExternalLinks(links);
	}

	/**
	 * Each call builds a new mapper holding only this one relation and applies it to the relation
	 * attribute under the root.
	 */
	private void addTaskRelation(TaskData data, IReference reference) {
		TaskAttribute relationsAttribute = TaskAssociationsUtil.createRelationAttribute(data.getRoot());
		TaskRelationsMapper mapper = new TaskRelationsMapper();
		mapper.addRelation(getTaskRelation(reference));
		mapper.applyTo(relationsAttribute);
	}

	private boolean isTaskRelation(IReference reference) {
		if (getTaskRelation(reference) != null) {
			return true;
		}
		return false;
	}

	private TaskRelation getTaskRelation(IReference reference) {
		String extraInfo = reference.getExtraInfo();
		return TaskAssociationsUtil.getRelationFromRelationString(extraInfo);
	}

	/**
	 * Comment ids are the work item UUID, a dash and the zero-based index, while numbers start at
	 * one: the third comment gets id "<uuid>-2" and number 3.
	 */
	private void addAllComments(TaskData data, IWorkItem workItem, SubMonitor submonitor) {
		IComment[] comments = workItem.getComments().getContents();
		for (int i = 0; i < comments.length; i++) {
			addCommentToData(data, comments[i], workItem.getItemId().getUuidValue() + "-" //$NON-NLS-1$
					+ i, i + 1, submonitor);
		}

		// Attribute that holds the text of a new comment
		data.getRoot().createAttribute(TaskAttribute.COMMENT_NEW);
	}

	public void addCommentToData(TaskData data, IComment comment, String commentId, int commentNumber,
			IProgressMonitor monitor) {
		// The attribute's value is the comment number, and the metadata marks it as a read-only
		// comment.
		TaskAttribute commentAttribute = data.getRoot().createAttribute(TaskAttribute.PREFIX_COMMENT + commentId);
		commentAttribute.setValue(String.valueOf(commentNumber));
		TaskAttributeMetaData metaData = commentAttribute.getMetaData();
		metaData.setType(TaskAttribute.TYPE_COMMENT);
		metaData.setReadOnly(true);
		metaData.setKind(TaskAttribute.KIND_DEFAULT);

		TaskCommentMapper mapper = TaskCommentMapper.createFrom(commentAttribute);
		mapper.setCommentId(commentId);
		mapper.setNumber(commentNumber);
		mapper.setCreationDate(comment.getCreationDate());
		// The text is taken from the comment's HTML content as its XML text, so markup is kept and
		// not stripped.
		mapper.setText(comment.getHTMLContent().getXMLText());
		IRepositoryPerson person = createRepositoryPerson(comment.getCreator().getItemId());
		if (person != null) {
			mapper.setAuthor(person);
		}
		mapper.applyTo(commentAttribute);
	}

	/**
	 * Text that NumberUtils treats as a number is looked up as a numeric work item id; anything
	 * else is parsed as a UUID.
	 */
	public IWorkItem getWorkItemFromIdOrUuid(String uuidOrId, IProgressMonitor monitor) throws CoreException {
		ensureLoggedIn(monitor);
		if (NumberUtils.isNumber(uuidOrId)) {
			return getWorkItemFromId(NumberUtils.toInt(uuidOrId));
		} else {
			return getWorkItemFromUuid(uuidOrId, monitor);
		}
	}

	/**
	 * Requires the ID **not** be encoded
	 */
	public IWorkItem getWorkItemFromUuid(String uuidString, final IProgressMonitor monitor) throws CoreException {
		// A malformed UUID is turned into a CoreException by getUuid before any handle is made.
		UUID uuid = getUuid(uuidString);
		IWorkItemHandle handle = createWorkItemHandle(uuid);

		return getWorkItemFromHandle(handle, monitor);
	}

	/**
	 * Makes only a handle with no server state; it holds no data until fetchCompleteItem is called
	 * on it.
	 */
	private IWorkItemHandle createWorkItemHandle(UUID uuid) {
		return (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(getTeamRepository(), uuid,
				null);
	}

	/**
	 * For ids kept in encoded form, as task data ids are; this decodes first, then parses.
	 */
	private UUID decodeUuidString(String encodedUuid) throws CoreException {
		String decodedUuid = CoreUtil.decode(encodedUuid);
		return getUuid(decodedUuid);
	}

	/**
	 * Turns UUID.valueOf's IllegalArgumentException into a CoreException with an internal-error
	 * code and a message naming the bad id.
	 */
	private UUID getUuid(String uuidString) throws CoreException {
		try {
			return UUID.valueOf(uuidString);
		} catch (IllegalArgumentException e) {
			throw new CoreException(
					new RepositoryStatus(
							IStatus.ERROR,
							RtcCorePlugin.PLUGIN_ID,
							RepositoryStatus.ERROR_INTERNAL,
							NLS.bind(Messages.RtcClient_invalid_task_identifier_0_provided,
									uuidString)));
		}
	}

	private IWorkItem getWorkItemFromId(Integer taskId) throws CoreException {
		IWorkItemClient workItemClient = getWorkItemClient();
		try {
			// Asks for the full profile so the item carries every attribute the task data needs; a
			// null monitor means no progress is reported.
			return workItemClient.findWorkItemById(taskId, IWorkItem.FULL_PROFILE, null);
		} catch (TeamRepositoryException e) {
			throw RtcUtil.asCoreException(
					NLS.bind(Messages.RtcSdkClient_Failed_to_retrieve_WorkItem, e.getMessage()), e);
		}
	}

	public IWorkItem getWorkItemFromHandle(IWorkItemHandle handle, IProgressMonitor monitor) throws CoreException {
		// Assert fails fast on a null handle instead of letting the item manager fail later.
		Assert.isNotNull(handle, Messages.RtcSdkClient_Handle_must_not_be_null);
		try {
			return (IWorkItem) getTeamRepository().itemManager().fetchCompleteItem(handle, 1, monitor);
		} catch (TeamRepositoryException e) {
			throw RtcUtil.asCoreException(
					NLS.bind(Messages.RtcSdkClient_Failed_to_retrieve_WorkItem, e.getMessage()), e);
		}

	}

	/**
	 * Absolute URI of the work item on this repository; it becomes the task's URL attribute.
	 */
	public URI getWorkItemURI(IWorkItem workItem) {
		return Location.itemLocation(workItem, getTeamRepository().getRepositoryURI()).toAbsoluteUri();
	}

	/*
	 * This fetches both Shared and Private Queries
	 */
	public List<IQueryDescriptor> getRtcStoredQueries(final String projectUuid, final IProgressMonitor monitor)
			throws TeamRepositoryException, CoreException {
		// Five ticks: 1 for login, 2 for shared queries and 2 for private ones.
		monitor.beginTask(Messages.RtcSdkClient_Retrieving_stored_queries, 5);

		try {
			ensureLoggedIn(Policy.subMonitorFor(monitor, 1));
			// Collecting into a set drops a query that both lookups return, before the result is
			// sorted.
			Set<IQueryDescriptor> queries = new HashSet<IQueryDescriptor>();
			queries.addAll(getSharedQueries(projectUuid, Policy.subMonitorFor(monitor, 2)));
			queries.addAll(getPrivateQueries(projectUuid, Policy.subMonitorFor(monitor, 2)));
			return sortQueries(queries);
		} finally {
			monitor.done();
		}
	}

	private List<IQueryDescriptor> getPrivateQueries(final String projectUuid, final IProgressMonitor monitor)
			throws TeamRepositoryException {
		monitor.beginTask(Messages.RtcSdkClient_Retrieving_stored_queries, 1);
		IQueryClient queryClient = getQueryClient();

		// Personal queries are those owned by the logged-in contributor in the given project area.
		IProjectAreaHandle projectArea = getProjectAreaHandle(UUID.valueOf(projectUuid), queryClient);
		IContributor contributor = getTeamRepository().loggedInContributor();

		return queryClient.findPersonalQueries(projectArea, contributor,
				"com.ibm.team.workitem.workItemType", //$NON-NLS-1$
				IQueryDescriptor.FULL_PROFILE, Policy.subMonitorFor(monitor, 1));

	}

	private List<IQueryDescriptor> getSharedQueries(final String projectUuid, final IProgressMonitor monitor)
			throws TeamRepositoryException {
		monitor.beginTask(Messages.RtcSdkClient_Retrieving_stored_queries, 1);
		IQueryClient queryClient = getQueryClient();
		IProjectAreaHandle projectArea = getProjectAreaHandle(UUID.valueOf(projectUuid), queryClient);

		// The project area is passed both as the area to search and as the only sharing target, so
		// only queries shared with that area come back.
		return queryClient.findSharedQueries(projectArea, Collections.singletonList(projectArea),
				"com.ibm.team.workitem.workItemType", //$NON-NLS-1$
				IQueryDescriptor.FULL_PROFILE, Policy.subMonitorFor(monitor, 1));
	}

	/**
	 * Sorted by name with String.compareTo, which is case-sensitive: "Bugs" comes before "all".
	 */
	private ArrayList<IQueryDescriptor> sortQueries(final Set<IQueryDescriptor> queries) {
		ArrayList<IQueryDescriptor> sortedQueries = new ArrayList<IQueryDescriptor>(queries);
		Collections.sort(sortedQueries, new Comparator<IQueryDescriptor>() {
			@Override
			public int compare(IQueryDescriptor o1, IQueryDescriptor o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		return sortedQueries;
	}

	/**
	 * The handle is built locally with no server call and carries only the project area id.
	 */
	protected IProjectAreaHandle getProjectAreaHandle(final UUID projectId, IQueryClient queryClient) {
		@SuppressWarnings("unchecked")
		IProjectAreaHandle projectArea = (IProjectAreaHandle) queryClient.getAuditableCommon().createAuditableHandle(
				IProjectArea.ITEM_TYPE, projectId, null);
		return projectArea;
	}

	public IQueryClient getQueryClient() {
		return (IQueryClient) getTeamRepository().getClientLibrary(IQueryClient.class);
	}

	/**
	 * Three ticks: configuration, running the query, and collecting results into partial task
	 * data.
	 */
	public void performStoredQuery(IRepositoryQuery query, TaskDataCollector collector, IProgressMonitor monitor)
			throws CoreException {
		monitor.beginTask(Messages.RtcClient_perform_query, 3);

		String queryUuid = getQueryUuidString(query);
		// The project area UUID stored on the query decides which configuration is loaded before
		// results are mapped.
		UUID projectAreaId = UUID.valueOf(query.getAttribute(IRtcCoreConstants.QUERY_ATTRIBUTE_PROJECT_AREA));

		try {
			ensureProjectAreaHasConfiguration(projectAreaId, Policy.subMonitorFor(monitor, 1));
			IQueryResult<IResolvedResult<IWorkItem>> queryResult = executeQuery(queryUuid,
					Policy.subMonitorFor(monitor, 1));

			collectTaskData(collector, queryResult, Policy.subMonitorFor(monitor, 1));
		} catch (TeamRepositoryException e) {
			throw RtcUtil.asCoreException(NLS.bind(Messages.RtcSdkClient_Failed_to_preform_stored_query,
					query.getSummary()), e);
		}
	}

	// Fetches the complete work items for a collection of handles
	private List<IWorkItem> getWorkItemsFromHandles(List<IWorkItemHandle> handles, IProgressMonitor monitor)
			throws CoreException {
		// An empty list returns an empty immutable list without contacting the server.
		Assert.isNotNull(handles, Messages.RtcSdkClient_Handle_must_not_be_null);
		if (handles.size() > 0) {
			try {
				List<?> items = getTeamRepository().itemManager().fetchCompleteItems(handles, 1, monitor);
				return RtcUtil.cast(items, IWorkItem.class);
			} catch (TeamRepositoryException e) {
				throw RtcUtil.asCoreException(
						NLS.bind(Messages.RtcSdkClient_Failed_to_retrieve_WorkItem, e.getMessage()), e);
			}
		}
		return Collections.emptyList();

	}

	private List<IWorkItemHandle> getWorkItemHandlesFromIdOrUuids(Set<String> encodedUuidStrings,
			TaskDataCollector collector, final IProgressMonitor monitor) throws CoreException {
		ensureLoggedIn(Policy.subMonitorFor(monitor, 1));
		List<IWorkItemHandle> workItemHandles = new ArrayList<IWorkItemHandle>();
		// Each id is handled separately; a failure is reported to the collector and logged, and
		// the loop goes on with the next id.
		for (String encodedUuidString : encodedUuidStrings) {
			try {
				UUID uuid = decodeUuidString(encodedUuidString);
				workItemHandles.add(createWorkItemHandle(uuid));
			} catch (IllegalArgumentException e) {
				// Covers any IllegalArgumentException that escapes parsing, wrapping it with the
				// same invalid-identifier message that getUuid uses.
				IStatus failureStatus = createRepositoryStatus(encodedUuidString, e);
				collector.failed(encodedUuidString, failureStatus);
				TasktopStatusHandler.log(failureStatus);
			} catch (CoreException e) {
				collector.failed(encodedUuidString, e.getStatus());
				TasktopStatusHandler.log(e.getStatus());
			}
		}
		return workItemHandles;
	}

	/**
	 * The status uses code 7 and the invalid-identifier message, naming the id that cannot be parsed.
	 */
	private RepositoryStatus createRepositoryStatus(String taskId, Exception e) {
		return new RepositoryStatus(IStatus.ERROR, RtcCorePlugin.PLUGIN_ID, RepositoryStatus.ERROR_INTERNAL,
				NLS.bind(Messages.RtcClient_invalid_task_identifier_0_provided, taskId), e);
	}

	private IQueryResult<IResolvedResult<IWorkItem>> executeQuery(final String queryUuid, final IProgressMonitor monitor)
			throws TeamRepositoryException {

		// The stored query is fetched in full by UUID before its resolved results can be asked
		// for.
		IAuditableHandle queryHandle = getWorkItemClient().getAuditableCommon().createAuditableHandle(
				IQueryDescriptor.ITEM_TYPE, UUID.valueOf(queryUuid), null);
		IQueryDescriptor queryDesc = (IQueryDescriptor) getTeamRepository().itemManager().fetchCompleteItem(queryHandle,
				1, monitor);
		IQueryResult<IResolvedResult<IWorkItem>> queryResult = getQueryClient().getResolvedQueryResults(queryDesc,
				IWorkItem.FULL_PROFILE);
		// Raising the limit to Integer.MAX_VALUE means paging runs through every match rather than
		// stopping at the default limit.
		queryResult.setLimit(Integer.MAX_VALUE);
		return queryResult;
	}

	private String getQueryUuidString(IRepositoryQuery query) throws CoreException {
		String queryUuid = query.getAttribute(IRtcCoreConstants.QUERY_ATTRIBUTE_QUERY_UUID);
		// Missing or empty both count as invalid, because the query cannot be looked up without
		// its UUID.
		if (StringUtils.isEmpty(queryUuid)) {
			throw new CoreException(new RepositoryStatus(getTaskRepository(), IStatus.ERROR,
					RtcCorePlugin.PLUGIN_ID, RepositoryStatus.ERROR_INTERNAL,
					Messages.RtcClient_invalid_query_no_query_uuid));
		}
		return queryUuid;
	}

	private void collectTaskData(TaskDataCollector collector, IQueryResult<IResolvedResult<IWorkItem>> queryResult,
			final IProgressMonitor monitor) throws TeamRepositoryException, CoreException {
		// A zero total skips all paging and leaves the monitor untouched.
		int resultSize = queryResult.getResultSize(Policy.subMonitorFor(monitor, 1)).getTotal();
		if (resultSize > 0) {
			// Three ticks per result: with 4 results there are 12, and each page takes one for
			// hasNext, one for nextPage and one for its items.
			monitor.beginTask(Messages.RtcClient_resolving_results, resultSize * 3);
			while (queryResult.hasNext(Policy.subMonitorFor(monitor, 1))) {
				List<IResolvedResult<IWorkItem>> page = queryResult.nextPage(Policy.subMonitorFor(monitor, 1));
				IProgressMonitor submonitor = Policy.subMonitorFor(monitor, 1);
				submonitor.beginTask(Messages.RtcClient_resolving_results, page.size());
				for (IResolvedResult<IWorkItem> resolvedItem : page) {
					// Results become partial task data, so attachments, links and comments are not
					// fetched for each query hit.
					collector.accept(createTaskData(resolvedItem.getItem(), true, Policy.subMonitorFor(submonitor, 1)));
				}
			}
			monitor.worked(3);
		}

	}

	/**
	 * Unlike getAttributesForWorkItem this returns only the project area's attributes, with no
	 * custom ones, copied into a new mutable list.
	 */
	public List<IAttribute> findAllAttributes(IWorkItem workItem, final IProgressMonitor monitor)
			throws TeamRepositoryException {
		List<IAttribute> attributesByProjectArea = getWorkItemClient().findAttributes(workItem.getProjectArea(),
				monitor);
		List<IAttribute> allAttributes = new ArrayList<IAttribute>();
		allAttributes.addAll(attributesByProjectArea);
		return allAttributes;
	}

	/**
	 * Logs out first, then removes the repository from the team platform service, so a later
	 * getTeamRepository call gets a fresh instance.
	 */
	public void dispose() {
		getTeamRepository().logout();
		TeamPlatform.getTeamRepositoryService().removeTeamRepository(getTeamRepository());
	}

	public void deleteWorkItem(String taskId, IProgressMonitor monitor) throws CoreException {

		// The id is parsed as a plain UUID string and is not decoded first, unlike the ids in
		// updateRtcTask.
		IWorkItemHandle handle = (IWorkItemHandle) getWorkItemClient().getAuditableCommon().createAuditableHandle(
				IWorkItem.ITEM_TYPE, UUID.valueOf(taskId), null);

		try {
			ensureLoggedIn(monitor);
			try {
				getWorkItemClient().deleteWorkItem(handle, monitor);
			} catch (NoSuchMethodError e) {
				// deleteWorkItem is not available in every client library version
				throw new UnsupportedOperationException(Messages.RtcClient_UnableToDeleteWorkitem, e);
			}
		} catch (TeamRepositoryException e) {
			// Server errors are wrapped with the same message used when deletion is unsupported,
			// so callers see one message for both failures.
			throw RtcUtil.asCoreException(Messages.RtcClient_UnableToDeleteWorkitem, e);
		}
	}
}
