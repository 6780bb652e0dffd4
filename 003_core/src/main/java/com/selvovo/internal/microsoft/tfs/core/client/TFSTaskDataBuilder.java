/*
 * Builds a Mylyn TaskData from a TFS work item, using the repository configuration's field map to
 * decide which work item fields become task attributes and how. The static buildTaskData entry
 * point makes a one-shot builder, and createTaskData drives a fixed sequence. First it checks that
 * the item counts as a task and creates the TaskData with a composite id. Then it reads
 * attributes: special Mylyn attributes first, then each filtered field as a standard or custom
 * attribute. Finally it reads comments from revisions that carry history, attachments sorted by
 * added date, and links as associations. Every step writes under the root of the shared taskData
 * field, so initialization must come first.
 */
package com.selvovo.internal.microsoft.tfs.core.client;

import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.microsoft.tfs.core.clients.workitem.fields.Field;
import com.microsoft.tfs.core.clients.workitem.files.Attachment;
import com.microsoft.tfs.core.clients.workitem.link.Link;
import com.microsoft.tfs.core.clients.workitem.link.LinkCollection;
import com.microsoft.tfs.core.clients.workitem.revision.Revision;
import com.microsoft.tfs.core.clients.workitem.revision.RevisionCollection;
import com.selvovo.client.associations.core.TaskRelation;
import com.selvovo.internal.microsoft.tfs.core.TFSCorePlugin;
import com.selvovo.internal.microsoft.tfs.core.TFSTaskRelationUtil;
import com.selvovo.internal.microsoft.tfs.core.TFSUtil;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.TFSRepositoryConfiguration;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.WorkItemField;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.IRepositoryPerson;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskSchema.Flag;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.osgi.util.NLS;

/**
 * Instances are only created inside buildTaskData and serve a single createTaskData call, so the
 * mutable taskData field never outlives one build.
 */
public class TFSTaskDataBuilder {
	/**
	 * Field values are compared against this literal text, so a value spelled "null" counts as
	 * absent, the same as a blank one, for titles and dates.
	 */
	private static final String NULL = "null";

	private final TaskRepository taskRepository;
	private final TFSRepositoryConfiguration repositoryConfiguration;
	private final WorkItem workItem;
	/**
	 * Assigned by initializeTaskData; every later read method adds attributes under its root, so
	 * it is null until initialization runs.
	 */
	private TaskData taskData;

	/**
	 * The epoch (0 ms) is written as the completion date of completed items, so the attribute is
	 * non-empty ("0") without carrying a real completion time.
	 */
	private static final Date DEFAULT_COMPLETION_DATE = new Date(0);

	public static TaskData buildTaskData(TaskRepository taskRepository,
			TFSRepositoryConfiguration repositoryConfiguration, WorkItem workItem, IProgressMonitor monitor)
			throws CoreException {
		// Delegates with partial set to false, producing full task data.
		return buildTaskData(taskRepository, repositoryConfiguration, workItem, false, monitor);
	}

	public static TaskData buildTaskData(TaskRepository taskRepository,
			TFSRepositoryConfiguration repositoryConfiguration, WorkItem workItem, boolean partial,
			IProgressMonitor monitor) throws CoreException {

		// A new builder per call; the partial flag ends up in TaskData.setPartial.
		return new TFSTaskDataBuilder(taskRepository, repositoryConfiguration, workItem).createTaskData(partial,
				monitor);
	}

	private TFSTaskDataBuilder(TaskRepository taskRepository, TFSRepositoryConfiguration repositoryConfiguration,
			WorkItem workItem) {
		super();
		this.taskRepository = taskRepository;
		this.repositoryConfiguration = repositoryConfiguration;
		this.workItem = workItem;
	}

	/**
	 * The task check throws a WARNING CoreException before the monitor starts. The monitor then
	 * gets 5 units: one each after initialization and attribute reading, and one per sub-monitor
	 * for comments, attachments and links. The finally block calls done on success and on any
	 * exception.
	 */
	private TaskData createTaskData(boolean partial, IProgressMonitor monitor) throws CoreException {
		try {
			if (!TFSTaskDataUtil.isTask(workItem, repositoryConfiguration)) {
				throw new CoreException(new RepositoryStatus(taskRepository, IStatus.WARNING,
						"com.selvovo.microsoft.tfs.core", RepositoryStatus.ERROR_INTERNAL,
						Messages.TFSTaskDataUtil_Workitem_not_a_task));
			}

			monitor.beginTask(Messages.TFSTaskDataBuilder_reading_task, 5);

			initializeTaskData(partial);
			monitor.worked(1);

			readAttributesFromWorkItem();
			monitor.worked(1);

			// Each sub-monitor consumes one of the five parent units, whatever number of items it
			// later reports internally.
			readCommentsFromWorkItem(Policy.subMonitorFor(monitor, 1));
			readAttachmentsFromWorkItem(Policy.subMonitorFor(monitor, 1));
			readLinksFromWorkItem(Policy.subMonitorFor(monitor, 1));

			return taskData;

		} finally {
			monitor.done();
		}
	}

	private void initializeTaskData(boolean partial) {
		// The task id is a composite of the work item id and its project's GUID string;
		// setTaskKeyFromWorkItem later splits it back to the work item id, and setTaskUrl builds
		// the URL from it.
		taskData = new TaskData(TFSCorePlugin.getRepositoryConnector().getTaskDataHandler().getAttributeMapper(
				taskRepository), taskRepository.getConnectorKind(), taskRepository.getUrl(),
				TFSUtil.getCompositeTaskIdFromWorkitemId(workItem.getID(), workItem.getType().getProject().getGUID()
						.getGUIDString()));

		taskData.setPartial(partial);
		// The data version is the fixed string "1.0", independent of the work item revision.
		taskData.setVersion("1.0");
	}

	private void readAttributesFromWorkItem() throws CoreException {
		String workItemType = TFSTaskDataUtil.getWorkItemFieldValue(workItem, "System.WorkItemType");
		// Fields are looked up by the work item's type name together with its project name; a null
		// map means the configuration knows no fields for that pair and the build stops with a
		// CoreException.
		Map<String, WorkItemField> fieldsMap = repositoryConfiguration.getFields(workItemType, workItem.getType()
				.getProject().getName());

		if (fieldsMap == null) {
			throw new CoreException(new RepositoryStatus(taskRepository, IStatus.WARNING,
					"com.selvovo.microsoft.tfs.core", RepositoryStatus.ERROR_INTERNAL, NLS.bind(
							Messages.TFSTaskDataUtil_Could_not_find_data, workItemType)));
		}

		// filter fields which should not be exposed in the UI
		Collection<WorkItemField> fields = TFSTaskDataUtil.filterFields(fieldsMap);

		// Special handling of attributes outside of the field list to provide
		// standard Mylyn features

		setCompletionDateFromWorkItem();
		// These special attributes are created before the field loop, so they exist regardless of
		// which fields the configuration exposes.
		setProductFromWorkItem();
		setTaskUrl();
		setTaskKeyFromWorkItem();

		// Fields are processed in the order of the filtered collection; that order decides which
		// of System.Description and DescriptionHtml creates the description attribute.
		for (WorkItemField field : fields) {
			readWorkItemField(field);
		}

	}

	private void readWorkItemField(WorkItemField field) throws CoreException {
		// Any ref name not handled by the standard mapping becomes a generic attribute keyed by
		// the ref name itself.
		if (!readStandardWorkItemField(field)) {
			readCustomAttributeFromWorkItem(field);
		}
	}

	/**
	 * Returns true when the ref name matched one of the mapped standard fields and an attribute
	 * was handled, false otherwise. A System.Description or DescriptionHtml field that is not
	 * visible returns false and so falls through to the custom path.
	 */
	private boolean readStandardWorkItemField(WorkItemField field) throws CoreException {
		String workItemType = TFSTaskDataUtil.getWorkItemFieldValue(workItem, "System.WorkItemType");

		if (field.getRefName().equals("System.WorkItemType")) {
			setAttributeValue(TFSTaskSchema.getDefault().TFS_TASK_KIND.createAttribute(taskData.getRoot()),
					workItemType, field.getRefName());
		} else if (field.getRefName().equals("System.Title")) {
			String title = TFSTaskDataUtil.getWorkItemFieldValue(workItem, field.getRefName());
			boolean readOnly = false;
			// A blank or "null" title is replaced by the type and id, e.g. type "Bug" with id 42
			// gives "Bug 42", and marked read-only so the synthesized text is not edited as the
			// real title.
			if (StringUtils.isBlank(title) || title.equals(NULL)) {
				title = workItemType + " " + workItem.getID();
				readOnly = true;
			}
			TaskAttribute attribute = TFSTaskSchema.getDefault().SUMMARY.createAttribute(taskData.getRoot());
			setAttributeValue(attribute, title, field.getRefName());
			attribute.getMetaData().setReadOnly(readOnly);
		} else if (field.getRefName().equals("System.Description") && field.isVisible()) {
			// If a description attribute already exists, for instance from DescriptionHtml earlier
			// in the field order, the plain description is skipped entirely.
			if (taskData.getRoot().getAttribute(TaskAttribute.DESCRIPTION) == null) {
				setAttributeValue(TFSTaskSchema.getDefault()
						.createField(TaskAttribute.DESCRIPTION, field.getLabel(), field.getAttributeType())
						.createAttribute(taskData.getRoot()),
						TFSTaskDataUtil.getWorkItemFieldValue(workItem, field.getRefName()), field.getRefName());
			}
		} else if (field.getRefName().equals("System.CreatedBy")) {
			TaskAttribute attribute = TFSTaskSchema.getDefault().USER_REPORTER.createAttribute(taskData.getRoot());
			setPersonAttributeValue(field.getRefName(), attribute);
		} else if (field.getRefName().equals("System.CreatedDate")) {
			String fieldValue = TFSTaskDataUtil.getWorkItemFieldValue(workItem, field.getRefName());
			// Creation dates are converted to a millisecond string; a blank or "null" value leaves
			// no creation date attribute at all.
			if (StringUtils.isNotBlank(fieldValue) && !fieldValue.equals(NULL)) {
				TaskAttribute attribute = TFSTaskSchema.getDefault().DATE_CREATION.createAttribute(taskData.getRoot());
				attribute.getMetaData().setReadOnly(isReadOnly(field));
				setAttributeValue(attribute, TFSUtil.getDateInMsAsString(fieldValue), field.getRefName());
			}
		} else if (field.getRefName().equals("System.AssignedTo")) {
			TaskAttribute attribute = TFSTaskSchema.getDefault().USER_ASSIGNED.createAttribute(taskData.getRoot());
			setPersonAttributeValue(field.getRefName(), attribute);
		} else if (field.getRefName().equals("System.ChangedDate")) {
			String fieldValue = TFSTaskDataUtil.getWorkItemFieldValue(workItem, field.getRefName());
			if (StringUtils.isNotBlank(fieldValue) && !fieldValue.equals(NULL)) {
				TaskAttribute attribute = TFSTaskSchema.getDefault().DATE_MODIFICATION.createAttribute(taskData
						.getRoot());
				attribute.getMetaData().setReadOnly(isReadOnly(field));
				setAttributeValue(attribute, TFSUtil.getDateInMsAsString(fieldValue), field.getRefName());
			}
		} else if (field.getRefName().equals("System.Rev")) {
			String fieldValue = TFSTaskDataUtil.getWorkItemFieldValue(workItem, field.getRefName());
			if (StringUtils.isNotBlank(fieldValue) && !fieldValue.equals(NULL)) {
				// Read-only follows the field's editability on the work item, as for the date
				// attributes.
				TaskAttribute attribute = TFSTaskSchema.getDefault().REVISION.createAttribute(taskData.getRoot());
				attribute.getMetaData().setReadOnly(isReadOnly(field));
				setAttributeValue(attribute, fieldValue, field.getRefName());
			}
		} else if (field.getRefName().equals("System.State")) {
			// State is written twice: as the Mylyn status and as an OPERATION field keyed
			// "System.State". Both get the field's allowed values as options.
			String fieldValue = TFSTaskDataUtil.getWorkItemFieldValue(workItem, "System.State");
			setAttributeValue(TFSTaskSchema.getDefault().STATUS.createAttribute(taskData.getRoot()), fieldValue,
					field.getRefName());
			setAttributeValue(TFSTaskSchema.getDefault().createField("System.State", field.getLabel(),
					field.getAttributeType(), Flag.OPERATION).createAttribute(taskData.getRoot()), fieldValue, field
					.getRefName());
		} else if (field.getRefName().equals("Microsoft.VSTS.Common.DescriptionHtml") && field.isVisible()) {
			// Unlike System.Description, an existing description attribute is reused here rather
			// than skipped.
			TaskAttribute attribute = taskData.getRoot().getAttribute(TaskAttribute.DESCRIPTION);
			if (attribute == null) {

				String label = field.getLabel();

				attribute = TFSTaskSchema.getDefault()
						.createField(TaskAttribute.DESCRIPTION, label, field.getAttributeType())
						.createAttribute(taskData.getRoot());

				// A read-only child records the ref name of the field that supplied the
				// description when the attribute was created from DescriptionHtml.
				TaskAttribute refNameAttribute = TFSTaskSchema.getDefault()
						.createField("task.tfs.description.refname", "task.tfs.description.refname",
								TaskAttribute.TYPE_SHORT_TEXT, Flag.READ_ONLY).createAttribute(attribute);
				refNameAttribute.setValue(field.getRefName());
			}
			// Runs whether the attribute was just created or already existed, so a non-null
			// DescriptionHtml value overwrites a plain description created earlier.
			setAttributeValue(attribute, TFSTaskDataUtil.getWorkItemFieldValue(workItem, field.getRefName()), field
					.getRefName());
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Flags are chosen as follows. Visible non-html fields get ATTRIBUTE plus READ_ONLY when not
	 * editable, PEOPLE for the person type, otherwise ATTRIBUTE. Invisible or html fields get no
	 * flags. The value is then filled by type: date-time, person, or plain text.
	 */
	private void readCustomAttributeFromWorkItem(WorkItemField field) throws CoreException {
		TaskAttribute attribute;

		if (field.isVisible() && !field.getAttributeType().equals("html")) {
			if (isReadOnly(field)) {
				attribute = TFSTaskSchema
						.getDefault()
						.createField(field.getRefName(), field.getLabel(), field.getAttributeType(), Flag.ATTRIBUTE,
								Flag.READ_ONLY).createAttribute(taskData.getRoot());

			} else if (field.getAttributeType() == TaskAttribute.TYPE_PERSON) {
				attribute = TFSTaskSchema.getDefault()
						.createField(field.getRefName(), field.getLabel(), field.getAttributeType(), Flag.PEOPLE)
						.createAttribute(taskData.getRoot());
			} else {
				attribute = TFSTaskSchema.getDefault()
						.createField(field.getRefName(), field.getLabel(), field.getAttributeType(), Flag.ATTRIBUTE)
						.createAttribute(taskData.getRoot());
			}
		} else {
			attribute = TFSTaskSchema.getDefault()
					.createField(field.getRefName(), field.getLabel(), field.getAttributeType())
					.createAttribute(taskData.getRoot());
		}
		if (field.getAttributeType().equals(TaskAttribute.TYPE_DATETIME)) {
			attribute.getMetaData().setReadOnly(isReadOnly(field));
			String fieldValue = TFSTaskDataUtil.getWorkItemFieldValue(workItem, field.getRefName());
			if (StringUtils.isNotBlank(fieldValue) && !fieldValue.equals(NULL)) {
				setAttributeValue(attribute, TFSUtil.getDateInMsAsString(fieldValue), field.getRefName());
			} else if (attribute.getMetaData().isReadOnly()) {
				taskData.getRoot().removeAttribute(attribute.getId());
			}
		} else if (field.getAttributeType().equals(TaskAttribute.TYPE_PERSON)) {
			setPersonAttributeValue(field.getRefName(), attribute);
		} else {
			setAttributeValue(attribute, TFSTaskDataUtil.getWorkItemFieldValue(workItem, field.getRefName()), field
					.getRefName());
		}
	}

	/**
	 * One comment is made per revision whose History value is non-null. Comments are numbered
	 * consecutively from 1, skipping revisions without history, and each stores its revision
	 * index. E.g. history only at revisions 0 and 2 gives comments 1 and 2 with revision values
	 * "0" and "2".
	 */
	private void readCommentsFromWorkItem(IProgressMonitor monitor) throws CoreException {
		RevisionCollection revisions = workItem.getRevisions();

		monitor.beginTask(Messages.TFSTaskDataBuilder_reading_comments, revisions.size());
		int commentCount = 0;
		for (int i = 0; i < revisions.size(); i++) {
			Revision revision = revisions.get(i);
			if (revision.getField("System.History") != null
					&& revision.getField("System.History").getValue() != null) {

				String userName = revision.getField("System.ChangedBy").getValue().toString();
				String userId;

				// A duplicate user name is used unchanged as both id and name, instead of throwing
				// as setPersonAttributeValue does for fields.
				if (repositoryConfiguration.isDuplicateUser(userName)) {
					userId = userName;
				} else {
					userId = repositoryConfiguration.getUserId(userName, taskRepository);
					userName = repositoryConfiguration.getUserDisplayName(userName);
				}

				final IRepositoryPerson person = taskRepository.createPerson(userId);
				person.setName(userName);
				String originalComment = revision.getField("System.History").getValue().toString();
				// Unescaping twice handles double-escaped history. For example,
				// "&amp;lt;b&amp;gt;" becomes "&lt;b&gt;" and then "<b>". Tags are stripped after
				// unescaping, non-greedily, so escaped markup is removed too.
				originalComment = StringEscapeUtils.unescapeHtml(originalComment);
				final String commentText = StringEscapeUtils.unescapeHtml(originalComment).replaceAll("\\<.*?>", "")
						.trim();

				TFSTaskSchema schema = TFSTaskSchema.getDefault();
				// The comment date is the revision's ChangedDate value, cast directly to Date.
				TaskAttribute commentAttribute = schema.createCommentAttribute(++commentCount, null,
						(Date) (revision.getField("System.ChangedDate").getValue()), person, commentText,
						null, taskData.getRoot());

				TFSTaskSchema.getDefault().REVISION.createAttribute(commentAttribute).setValue(String.valueOf(i));

			}
			monitor.worked(1);
		}
		// The empty new-comment attribute is added after the loop, even when there are no
		// revisions.
		TFSTaskSchema.getDefault().NEW_COMMENT.createAttribute(taskData.getRoot());

		monitor.done();
	}

	private void readAttachmentsFromWorkItem(IProgressMonitor monitor) {
		// Attachments are copied into an array so they can be sorted by added date, oldest first;
		// the sorted position becomes the attachment number, starting at 0.
		final Attachment[] attachments = new Attachment[workItem.getAttachments().size()];
		int j = 0;
		for (Attachment attachment : workItem.getAttachments()) {
			attachments[j++] = attachment;
		}
		Arrays.sort(attachments, new Comparator<Attachment>() {
			public int compare(Attachment o1, Attachment o2) {
				return o1.getAttachmentAddedDate().compareTo(o2.getAttachmentAddedDate());
			}
		});

		monitor.beginTask(Messages.TFSTaskDataBuilder_reading_attachments, attachments.length);
		for (int i = 0; i < attachments.length; i++) {

			TFSTaskSchema.getDefault().createAttachmentAttribute(
					i,
					String.valueOf(attachments[i].getFileID()),
					null, // unused data, needed for interface
					null, // unused data, needed for interface
					null, // unused data, needed for interface
					attachments[i].getAttachmentAddedDate(), false,
					"mylyn-context.zip".equals(attachments[i].getFileName()) ? "mylyn/context/zip" //$NON-NLS-1$
							: attachments[i].getComment(), attachments[i].getFileName(), attachments[i].getFileSize(),
					false, false, attachments[i].getURL().toExternalForm(), taskData.getRoot());
			monitor.worked(1);
		}
		monitor.done();
	}

	private void readLinksFromWorkItem(IProgressMonitor monitor) {
		// The associations root is fetched before links are added so that
		// addProxyToTaskRelationAttribute can set its value afterwards.
		TaskAttribute associationsRoot = TFSTaskRelationUtil.getAssociationsRoot(taskData);
		LinkCollection links = workItem.getLinks();
		monitor.beginTask(Messages.TFSTaskDataBuilder_reading_links, links.size());
		for (Link link : workItem.getLinks()) {
			// Each link becomes a TFSCustomAssociation built against the repository URL and is
			// added to the task data.
			TFSTaskRelationUtil.addAssociationToTaskData(TFSCustomAssociation.createCustomAssociation(
					taskRepository.getRepositoryUrl(), link), taskData);
			monitor.worked(1);
		}
		addProxyToTaskRelationAttribute(associationsRoot);

		monitor.done();
	}

	/**
	 * The root value is set only when exactly one PROXY association exists; zero or several leave
	 * it unchanged.
	 */
	private void addProxyToTaskRelationAttribute(TaskAttribute associationsRoot) {
		List<TFSCustomAssociation> proxyAssociations = TFSTaskRelationUtil.getTFSCustomAssociations(taskData,
				TFSCustomAssociation.AssociationType.PROXY);
		if (proxyAssociations.size() == 1) {
			TaskRelation proxyRelation = TFSTaskRelationUtil.getTaskRelationFromAssociation(proxyAssociations.get(0));
			associationsRoot.setValue(proxyRelation.toString());
		}
	}

	/**
	 * A field the work item does not contain is treated as read-only; otherwise read-only is the
	 * inverse of its editability.
	 */
	private boolean isReadOnly(WorkItemField field) {
		if (workItem.getFields().contains(field.getRefName())) {
			return !workItem.getFields().getField(field.getRefName()).isEditable();
		}
		return true;
	}

	private void setAttributeValue(TaskAttribute attribute, String value) {
		setAttributeValue(attribute, value, null);
	}

	/**
	 * A null value leaves the attribute's current value untouched but still adds options when a
	 * ref name is given.
	 */
	private void setAttributeValue(TaskAttribute attribute, String value, String fieldRefName) {
		if (value != null) {
			attribute.setValue(value);
		}
		setAttributeOptions(attribute, fieldRefName);
	}

	/**
	 * Allowed values become options whose key and label are the same text. Nothing happens for the
	 * two-argument setter (null ref name), for fields absent from the work item, or for fields
	 * without allowed values.
	 */
	private void setAttributeOptions(TaskAttribute attribute, String fieldRefName) {
		if (fieldRefName == null) {
			return;
		}
		if (!workItem.getFields().contains(fieldRefName)) {
			return;
		}

		Field field = workItem.getFields().getField(fieldRefName);
		if (field == null || field.getAllowedValues() == null) {
			return;
		}

		for (String option : field.getAllowedValues()) {
			attribute.putOption(option, option);
		}
	}

	/**
	 * A duplicate display name aborts with an exception. A resolved user id becomes the value,
	 * with the display name in a PERSON_NAME child. Without an id the display name is the value,
	 * and with neither the value is left untouched.
	 */
	private void setPersonAttributeValue(String fieldRefName, TaskAttribute attribute) throws CoreException {
		String userDisplayName = TFSTaskDataUtil.getWorkItemFieldValue(workItem, fieldRefName);
		if (repositoryConfiguration.isDuplicateUser(userDisplayName)) {
			throw TFSUtil.createDuplicateUserException(userDisplayName);
		}
		String userId = repositoryConfiguration.getUserId(userDisplayName, taskRepository);
		userDisplayName = repositoryConfiguration.getUserDisplayName(userDisplayName);
		if (userId != null) {
			attribute.setValue(userId);
			attribute.createAttribute(TaskAttribute.PERSON_NAME).setValue(userDisplayName);
		} else if (userDisplayName != null) {
			attribute.setValue(userDisplayName);
		}
		setPersonAttributeOptions(attribute, fieldRefName);
	}

	private void setPersonAttributeOptions(TaskAttribute attribute, String fieldRefName) {
		if (fieldRefName == null) {
			return;
		}
		if (!workItem.getFields().contains(fieldRefName)) {
			return;
		}

		Field field = workItem.getFields().getField(fieldRefName);
		if (field == null || field.getAllowedValues() == null) {
			return;
		}

		// Person options are keyed by resolved user id and labelled with the display name;
		// duplicate names are skipped because they cannot be mapped to one user.
		for (String option : field.getAllowedValues()) {
			if (repositoryConfiguration.isDuplicateUser(option)) {
				continue;
			}
			String userId = repositoryConfiguration.getUserId(option, taskRepository);
			attribute.putOption(userId, option);
		}
	}

	private void setCompletionDateFromWorkItem() {
		String workItemStatus = TFSTaskDataUtil.getWorkItemFieldValue(workItem, "System.State");
		// Completed items get "0" as their completion date; others get the attribute with no
		// value. The two-argument setter adds no options.
		if (TFSTaskDataUtil.isCompletedWorkItem(workItemStatus, taskRepository)) {
			setAttributeValue(TFSTaskSchema.getDefault().DATE_COMPLETION.createAttribute(taskData.getRoot()),
					String.valueOf(DEFAULT_COMPLETION_DATE.getTime()));
		} else {
			setAttributeValue(TFSTaskSchema.getDefault().DATE_COMPLETION.createAttribute(taskData.getRoot()), null);
		}

	}

	private void setTaskKeyFromWorkItem() {
		// The key shown to users is the work item id recovered from the composite task id set in
		// initializeTaskData.
		String taskKey = TFSUtil.getWorkitemIdFromCompositeTaskId(taskData.getTaskId());
		setAttributeValue(TFSTaskSchema.getDefault().TASK_KEY.createAttribute(taskData.getRoot()), taskKey);
	}

	private void setProductFromWorkItem() {
		String product = workItem.getType().getProject().getName();
		setAttributeValue(TFSTaskSchema.getDefault().TEAM_PROJECT.createAttribute(taskData.getRoot()), product);
	}

	private void setTaskUrl() {
		// The connector derives the URL from the repository URL and the composite task id, so
		// initializeTaskData must have run first.
		String url = TFSCorePlugin.getRepositoryConnector()
				.getTaskUrl(taskRepository.getUrl(), taskData.getTaskId());
		TFSTaskSchema.getDefault().TASK_URL.createAttribute(taskData.getRoot()).setValue(url);
	}

}
