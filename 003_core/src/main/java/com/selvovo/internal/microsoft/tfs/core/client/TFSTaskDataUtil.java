/*
 * Builds and inspects Mylyn task data for TFS work items, using the repository configuration and
 * the shared TFSTaskSchema. initializeTaskData gets the client's repository configuration and its
 * initialization fields for a work item type and team project. It filters them through
 * filterFields and passes each one to initializeField, which picks a schema attribute by reference
 * name, type and visibility. It then sets that attribute's default value and options. The other
 * helpers read work item field values, decide closed state and whether a work item is a known
 * task, map TFS field types to Mylyn attribute types, and reject updates whose revision no longer
 * matches the server.
 */
package com.selvovo.internal.microsoft.tfs.core.client;

import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.microsoft.tfs.core.clients.workitem.fields.Field;
import com.microsoft.tfs.core.clients.workitem.fields.FieldType;
import com.selvovo.internal.microsoft.tfs.core.TFSCorePlugin;
import com.selvovo.internal.microsoft.tfs.core.TFSUtil;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.TFSRepositoryConfiguration;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.WorkItemField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskSchema;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("nls")
public class TFSTaskDataUtil {
	/**
	 * Reference names that filterFields drops, so initializeField never creates attributes for
	 * them.
	 */
	private static final String[] attributeRefNamesToIgnore = new String[] {
			"System.History",
			"System.Id",
			"System.TeamProject" };

	/**
	 * The status is lowercased before the lookup, so it matches only lowercase entries in the
	 * closed-state collection; a null status counts as not completed.
	 */
	public static boolean isCompletedWorkItem(String workItemStatus, TaskRepository repository) {
		if (workItemStatus != null
				&& TFSUtil.getClosedStates(repository).contains(workItemStatus.toLowerCase())) {
			return true;
		}
		return false;
	}

	/**Check if user has (re)opened a Work Item
	 * @param taskData
	 * @param repository
	 * @return true, if user changed a work item from opened (new, active) to closed or the other way around*/
	public static boolean completionStateChanged(TaskData taskData, TaskRepository repository) {
		if (taskData == null) {
			return false;
		}
		// The operation attribute holds the state being requested, and the status attribute holds
		// the current state; both must exist and be non-blank, or the result is false.
		TaskAttribute operationAttribute = taskData.getRoot().getMappedAttribute("System.State");
		TaskAttribute stateAttribute = taskData.getRoot().getMappedAttribute(TaskAttribute.STATUS);
		if (stateAttribute == null || operationAttribute == null
				|| StringUtils.isBlank(operationAttribute.getValue())
				|| StringUtils.isBlank(stateAttribute.getValue())) {
			return false;
		}
		// Exclusive or: true only when exactly one side is closed, e.g. status "Active" with
		// operation "Closed" gives false ^ true = true, while two closed states give false.
		return (isCompletedWorkItem(stateAttribute.getValue(), repository)
				^ isCompletedWorkItem(operationAttribute.getValue(), repository));
	}

	public static void initializeTaskData(TaskRepository taskRepository, TaskData data, String teamProject,
			String workitemType) throws CoreException {

		TFSRepositoryConfiguration repoConfig = TFSCorePlugin.getRepositoryConnector()
				.getClient(taskRepository)
				.getRepositoryConfiguration();
		// Fields come back keyed by name; filterFields keeps their values in the map's iteration
		// order, which decides the order in which attributes are created.
		Map<String, WorkItemField> initializationFields = repoConfig.getInitializationFields(workitemType, teamProject);
		for (WorkItemField field : filterFields(initializationFields)) {
			initializeField(data, field, repoConfig, taskRepository);
		}
	}

	public static void initializeField(TaskData data, WorkItemField field, TFSRepositoryConfiguration repoConfig,
			TaskRepository repository) {
		String refName = field.getRefName();
		TaskAttribute attribute = null;
		boolean isVisible = field.isVisible();
		TFSTaskSchema schema = TFSTaskSchema.getDefault();
		// The title always becomes the summary, whether visible or not; most other branches apply
		// only to visible fields.
		if ("System.Title".equals(refName)) {
			attribute = TFSTaskSchema.getDefault().SUMMARY.createAttribute(data.getRoot());
		} else if ("System.Description".equals(refName)
				&& isVisible) {
			// A plain description is added only if no description attribute exists yet; the HTML
			// description branch below has no such check.
			if (data.getRoot().getAttribute(TaskAttribute.DESCRIPTION) == null) {
				attribute = schema.createAttribute(TaskAttribute.DESCRIPTION, field, data);
			}
		} else if ("Microsoft.VSTS.Common.DescriptionHtml".equals(refName) && isVisible) {
			attribute = schema.createAttribute(TaskAttribute.DESCRIPTION, field, data);
		} else if ("System.AssignedTo".equals(refName)
				&& isVisible) {
			attribute = TFSTaskSchema.getDefault().USER_ASSIGNED.createAttribute(data.getRoot());
		} else if ("System.State".equals(refName)
				&& isVisible) {
			// State produces two attributes: the status attribute gets the default here, then an
			// operation attribute keyed by the reference name replaces it as the one given options
			// below.
			attribute = TFSTaskSchema.getDefault().STATUS.createAttribute(data.getRoot());
			applyDefaultValue(field, attribute);
			attribute = schema.createAttribute(refName, field, data, AbstractTaskSchema.Flag.OPERATION);
		} else if ("html".equals(field.getAttributeType())) { //$NON-NLS-1$
			attribute = schema.createAttribute(refName, field, data);
		} else if ("person".equals(field.getAttributeType()) && isVisible) {
			attribute = schema.createAttribute(refName, field, data, AbstractTaskSchema.Flag.PEOPLE);
		} else if (isVisible) {
			attribute = schema.createAttribute(refName, field, data, AbstractTaskSchema.Flag.ATTRIBUTE);
		}

		if (attribute != null) {
			applyDefaultValue(field, attribute);
			// For person fields, the option key is the resolved user id and the label is the
			// display name, and duplicate user names are skipped; for other types, key and label
			// are the same.
			for (String initialOption : field.getInitialOptions()) {
				if ("person".equals(field.getAttributeType())) {
					if (repoConfig.isDuplicateUser(initialOption)) {
						continue;
					}
					String userId = repoConfig.getUserId(initialOption, repository);
					attribute.putOption(userId, initialOption);
				} else {
					attribute.putOption(initialOption, initialOption);
				}
			}
		}
	}

	private static void applyDefaultValue(WorkItemField field, TaskAttribute attribute) {
		// For a dateTime field, the default is converted to milliseconds; any non-null default,
		// even a blank one, overwrites the attribute value.
		if (getDefaultValue(field) != null) {
			attribute.setValue(getDefaultValue(field));
		}
	}

	@SuppressWarnings("nls")
	private static String getDefaultValue(WorkItemField field) {
		// A blank default, or the literal text "null", is not converted, and the raw default is
		// returned instead.
		if (field.getAttributeType().equals("dateTime")) {
			String defaultValue = field.getDefaultValue();
			if (StringUtils.isNotBlank(defaultValue) && !defaultValue.equals("null")) {
				return TFSUtil.getDateInMsAsString(defaultValue);
			}
		}
		return field.getDefaultValue();
	}

	public static Collection<WorkItemField> filterFields(Map<String, WorkItemField> fields) {
		List<WorkItemField> filteredFields = new ArrayList<WorkItemField>();
		for (Map.Entry<String, WorkItemField> field : fields.entrySet()) {
			// The decision uses each field's own reference name, not its map key.
			if (!ArrayUtils.contains(attributeRefNamesToIgnore, field.getValue().getRefName())) {
				filteredFields.add(field.getValue());
			}
		}
		return filteredFields;
	}

	public static String getWorkItemFieldValue(WorkItem item, String attributeName) {
		// A null work item fails the assertion; a null name, missing fields, an unknown field,
		// which raises IllegalArgumentException, or a null value all give null.
		Assert.isNotNull(item);
		if (attributeName == null) {
			return null;
		}
		if (item.getFields() == null) {
			return null;
		}
		try {
			Field currentField = item.getFields().getField(attributeName);
			if (currentField == null || currentField.getValue() == null) {
				return null;
			}
			return String.valueOf(currentField.getValue());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static boolean isTask(WorkItem workItem, TFSRepositoryConfiguration repoConfig) {
		if (workItem == null) {
			return false;
		}
		try {
			// A work item counts as a task only when its type name and project name are non-blank
			// and the configuration holds fields for that pair.
			String workitemTypeName = getWorkItemFieldValue(workItem, "System.WorkItemType");

			if (StringUtils.isBlank(workitemTypeName)) {
				return false;
			}

			String projectName = workItem.getType().getProject().getName();

			if (StringUtils.isBlank(projectName)) {
				return false;
			}
			if (repoConfig.getFields(workitemTypeName, projectName) != null) {
				return true;
			} else {
				return false;
			}
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Maps a TFS work item field type to a Mylyn Tasks String
	 * 
	 * @param id
	 * @return the task attribute type
	 */
	public static String getTaskAttributeTypeFromWITFieldTypeId(FieldType id) {
		// GUID and STRING both map to "shortText", HISTORY and HTML both map to "html", and any
		// other value, including null, falls back to "shortText".
		if (id == FieldType.BOOLEAN) {
			return "boolean";
		}
		if (id == FieldType.DATETIME) {
			return "dateTime";
		}
		if (id == FieldType.DOUBLE) {
			return "double";
		}
		if (id == FieldType.GUID) {
			return "shortText";
		}
		if (id == FieldType.HISTORY) {
			return "html";
		}
		if (id == FieldType.HTML) {
			return "html";
		}
		if (id == FieldType.INTEGER) {
			return "integer";
		}
		if (id == FieldType.PLAINTEXT) {
			return "longText";
		}
		if (id == FieldType.STRING) {
			return "shortText";
		}
		if (id == FieldType.TREEPATH) {
			return "shortRichText";
		}

		// default to short text.
		return "shortText";
	}

	// collect the html task attributes other than the description
	public static List<TaskAttribute> getRichHtmlTaskAttributes(TaskData taskData) {
		List<TaskAttribute> attributes = new ArrayList<TaskAttribute>();
		// Only direct children of the root are checked, and the description is left out even when
		// its type is "html".
		for (TaskAttribute attribute : taskData.getRoot().getAttributes().values()) {
			if (attribute.getMetaData().getType().equals("html")
					&& !(attribute.getId().equals(TaskAttribute.DESCRIPTION))) {
				attributes.add(attribute);
			}
		}
		return attributes;
	}

	/**
	 * Helper method to detect a mid-air collision. Compares the revisions of the TaskData and the base work item.
	 * 
	 * @param currentWI
	 *            a work item retrieved from the server, while the data for the update is retrieved from data
	 * @param data
	 *            the data to use for the update
	 * @throw CoreException in case a mid-air collision is detected
	 * */
	public static void detectMidairCollision(WorkItem currentWI, TaskData data) throws CoreException {
		// The server revision is compared with the revision stored in the task data as text; if
		// either is blank, e.g. a new task without a revision attribute, there is no check.
		String currentRevision = getWorkItemFieldValue(currentWI, "System.Rev");
		String baseRevision = null;
		if (data.getRoot().getAttribute(TFSTaskSchema.getDefault().REVISION.getKey()) != null) {
			baseRevision = data.getRoot().getAttribute(TFSTaskSchema.getDefault().REVISION.getKey()).getValue();
		}
		// For example, a server revision of "5" against a base of "4" raises a repository
		// collision status naming the work item id.
		if (StringUtils.isNotBlank(currentRevision)
				&& StringUtils.isNotBlank(baseRevision)
				&& !currentRevision.equals(baseRevision)) {
			IStatus status = new RepositoryStatus(IStatus.ERROR, "com.selvovo.microsoft.tfs.core",
					RepositoryStatus.REPOSITORY_COLLISION,
					NLS.bind(Messages.TFSTaskDataUtil_MidAirCollisionMessage, Integer.valueOf(currentWI.getID())),
					null);
			throw new CoreException(status);
		}
	}

	private TFSTaskDataUtil() {
		// prevent instantiation of complete static class
	}
}
