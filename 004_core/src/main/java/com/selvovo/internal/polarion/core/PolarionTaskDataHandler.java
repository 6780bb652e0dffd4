/*
 * Maps Mylyn task data onto Polarion work items through the Polarion SOAP client. postTaskData
 * first checks authentication and then either creates a new work item or updates an existing one.
 * An update compares the local modification date with the server's, sends one sparse WorkItem
 * holding only the changed core fields, and then issues separate calls for comments, custom
 * fields, planning constraints, links, hyperlinks, approvals and the workflow action.
 * initializeTaskData builds the attribute tree that the posting code later reads back by the same
 * keys, including the "custom.attribute." children that are created from the project's custom
 * field configuration.
 */
package com.selvovo.internal.polarion.core;

import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.projects.User;
import com.polarion.alm.ws.client.types.tracker.CustomFieldType;
import com.polarion.alm.ws.client.types.tracker.EnumCustomFieldType;
import com.polarion.alm.ws.client.types.tracker.EnumOption;
import com.polarion.alm.ws.client.types.tracker.EnumOptionId;
import com.polarion.alm.ws.client.types.tracker.PriorityOptionId;
import com.polarion.alm.ws.client.types.tracker.TimePoint;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.selvovo.internal.polarion.core.client.PolarionClient;
import com.selvovo.internal.polarion.core.client.PolarionClientManager;
import com.selvovo.internal.polarion.core.exceptions.PolarionException;
import com.selvovo.internal.polarion.core.tasktop.DefaultTaskSchema;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMetaData;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskOperation;

/**
 * Task data handler that registers no state of its own; each operation gets its client from the
 * connector's client manager for the given repository.
 */
public class PolarionTaskDataHandler extends AbstractTaskDataHandler {

    @Override
    public RepositoryResponse postTaskData(TaskRepository repository, TaskData taskData,
            Set<TaskAttribute> oldAttributes, IProgressMonitor monitor) throws CoreException {
        // Authentication is checked before any server call, so an unauthenticated repository fails
        // with a validation status rather than a SOAP error.
        if (!PolarionAuthenticationUtil.isAuthenticated(monitor, repository)) {
            throw new CoreException(PolarionAuthenticationUtil.createValidationErrorStatus());
        }

        // New task data has no work item URI yet, so it takes the create path, which returns
        // TASK_CREATED; everything else takes the update path, which returns TASK_UPDATED.
        if (taskData.isNew()) {
            return createNewWorkItem(repository, taskData, monitor);
        } else {
            return updateWorkItem(repository, taskData, oldAttributes, monitor);
        }
    }

    private RepositoryResponse updateWorkItem(TaskRepository repository, TaskData taskData,
            Set<TaskAttribute> oldAttributes, IProgressMonitor monitor) throws CoreException {
        PolarionClientManager clientManager = PolarionCorePlugin.getRepositoryConnector().getClientManager();
        PolarionClient client = clientManager.getClient(repository);
        // The task id holds the encoded work item URI that createNewWorkItem returned through
        // PolarionUtil.encode, so decoding it here gives back the server URI.
        String workItemUri = PolarionUtil.decode(taskData.getTaskId());
        try {
            // The collision check runs before anything is sent, so a stale edit is rejected
            // without changing the server.
            if (isMidAirCollision(taskData, monitor, client, workItemUri)) {
                throw new CoreException(RepositoryStatus.createCollisionError(repository.getRepositoryUrl(),
                        "com.selvovo.polarion.core"));
            }
        } catch (PolarionException e) {
            throw new CoreException(e.getStatus());
        }

        // Only the URI and the fields that changed are set on this WorkItem, so the server update
        // touches just those fields.
        WorkItem workItem = new WorkItem();
        workItem.setUri(workItemUri);

        // Each update method acts only when the old attribute's id matches its own key, so for any
        // given attribute at most one of them does anything, and the order of the calls inside the
        // loop does not matter.
        for (TaskAttribute oldAttribute : oldAttributes) {
            updateSummary(taskData, workItem, oldAttribute);
            updateDescription(taskData, workItem, oldAttribute);
            // Unlike the other updates, updateOwner calls the server at once, before the WorkItem
            // itself is sent, and it logs failures instead of throwing them.
            updateOwner(taskData, workItem, oldAttribute, client, monitor);
            updateSeverity(taskData, workItem, oldAttribute);
            updateDueDate(taskData, workItem, oldAttribute);
            updateTimePoint(taskData, workItem, oldAttribute, client);
            updatePriority(taskData, workItem, oldAttribute);
            updateResolution(taskData, workItem, oldAttribute);
            updateInitialEstimate(taskData, workItem, oldAttribute);
            updateRemainingEstimate(taskData, workItem, oldAttribute);
            updateTimeSpent(taskData, workItem, oldAttribute);
        }

        // These calls run in a fixed order, and the workflow action comes after all field changes.
        // A PolarionException stops the remaining calls, and calls that already succeeded are not
        // undone by this code.
        try {
            client.getSoapClient().updateWorkItem(monitor, workItem);
            updateComments(taskData, monitor, client, workItemUri);
            updateCustomFields(taskData, monitor, client, workItemUri);
            for (TaskAttribute oldAttribute : oldAttributes) {
                // Planning constraints are sent at most once, and only if some changed attribute's
                // id begins with the planning-constraints key. The break stops a second call when
                // several such attributes changed.
                if (oldAttribute.getId().startsWith(PolarionTaskSchema.PLANNING_CONSTRAINTS.getKey())) {
                    updatePlanningConstraints(taskData, monitor, client, workItemUri);
                    break;
                }
            }
            updateLinkedItems(taskData, monitor, client, workItemUri);
            updateHyperlinks(taskData, monitor, client, workItemUri);
            updateApprovals(taskData, monitor, client, workItemUri);
            performWorkflowAction(taskData, monitor, client, workItemUri);
            return new RepositoryResponse(RepositoryResponse.ResponseKind.TASK_UPDATED, taskData.getTaskId());
        } catch (PolarionException e) {
            throw new CoreException(e.getStatus());
        }

    }

    /**
     * Applies approval changes that the editor marks in each approval attribute's value:
     * "approval.new" adds the approvee, "approval.toberemoved" removes the approvee, and
     * "approval.update" sends the child "approval.status" value.
     */
    private void updateApprovals(TaskData taskData, IProgressMonitor monitor, PolarionClient client, String workItemUri)
            throws PolarionException {
        List<TaskAttribute> approvals = taskData.getAttributeMapper().getAttributesByType(taskData,
                "type.approval");
        for (TaskAttribute approval : approvals) {
            // An empty value means the approval is unchanged, so it costs no server call.
            if (approval.getValue().isEmpty()) {
                continue;
            }
            String userId = approval.getAttribute("approval.user").getValue();
            // The user is resolved before any approval call. An unknown user id throws, which
            // aborts the remaining approvals and every later step of the update, including the
            // workflow action.
            User user = client.getSoapClient().getUser(monitor, userId);
            boolean isValidUserId = !user.isUnresolvable();
            if (!isValidUserId) {
                throw new PolarionException(new Status(IStatus.ERROR, "com.selvovo.polarion.core", "Approvee \""
                        + userId + "\" not found."));
            }
            if (approval.getValue().equals("approval.new")) {
                client.getSoapClient().addApprovee(monitor, workItemUri, userId);
            }
            if (approval.getValue().equals("approval.toberemoved")) {
                client.getSoapClient().removeApprovee(monitor, workItemUri, userId);
            }
            if (approval.getValue().equals("approval.update")) {
                String newStatus = approval.getAttribute("approval.status").getValue();
                client.getSoapClient().updateApproval(monitor, workItemUri, userId, newStatus);
            }
        }
    }

    /**
     * Applies hyperlink changes marked in each hyperlink attribute's value. New links are added
     * with their "hyperlink-role", and removal needs only the URL. Links carrying any other value
     * are left alone.
     */
    private void updateHyperlinks(TaskData taskData, IProgressMonitor monitor, PolarionClient client, String workItemUri)
            throws PolarionException {
        List<TaskAttribute> links = taskData.getAttributeMapper().getAttributesByType(taskData,
                "type.hyperlink");
        for (TaskAttribute link : links) {
            String url = link.getAttribute("hyperlink.uri").getValue();
            if (link.getValue().equals("hyperlink.is.new")) {
                String roleId = link.getAttribute("hyperlink-role").getValue();
                client.getSoapClient().addHyperlink(monitor, workItemUri, url, roleId);
            }
            if (link.getValue().equals("hyperlink.to.be.removed")) {
                client.getSoapClient().removeHyperlink(monitor, workItemUri, url);
            }
        }
    }

    /**
     * Walks every child of the linked-work-items container. Each child carries its target URI, its
     * role and a marker value that says whether to add the link, remove it, or do nothing.
     */
    private void updateLinkedItems(TaskData taskData, IProgressMonitor monitor, PolarionClient client,
            String workItemUri) throws PolarionException {
        TaskAttribute container = taskData.getRoot().getAttribute(PolarionTaskSchema.LINKED_WORKITEMS.getKey());
        Map<String, TaskAttribute> attributes = container.getAttributes();
        for (Map.Entry<String, TaskAttribute> entry : attributes.entrySet()) {
            TaskAttribute attribute = entry.getValue();
            String linkedWorkitemUri = attribute.getAttribute("linkedWorkitemUri").getValue();
            String role = attribute.getAttribute("role").getValue();
            if (attribute.getValue().equals("linkedWorkitem.isnew")) {
                // The stored URI is decoded before adding (and before removing below).
                client.getSoapClient().addLinkedItem(monitor, workItemUri, PolarionUtil.decode(linkedWorkitemUri), role);
                // Clearing the marker after a successful add means that posting the same TaskData
                // again does not add the link a second time. Removed entries keep their marker.
                attribute.clearValues();
            } else if (attribute.getValue().equals("linkedWorkitem.toberemoved")) {
                client.getSoapClient().removeLinkedItem(monitor, workItemUri, PolarionUtil.decode(linkedWorkitemUri), role);
            }
        }
    }

    /**
     * Reports a collision when the server's "updated" time is strictly later than the modification
     * date held in the task data. Equal times do not count as a collision. Only the "updated"
     * field is requested from the server.
     */
    private boolean isMidAirCollision(TaskData taskData, IProgressMonitor monitor, PolarionClient client,
            String workItemUri) throws PolarionException {
        // get actual last modified date
        WorkItem remoteWorkItem = client.getSoapClient().getWorkItem(workItemUri, new String[] { "updated" }, monitor);

        // get last modified date
        TaskAttribute modificationAttribute = taskData.getRoot().getAttribute(
                DefaultTaskSchema.DATE_MODIFICATION.getKey());
        // The mapper's Date is moved into a Calendar so that it can be compared directly with the
        // Calendar that the server returns.
        Date taskDataTimeStamp = taskData.getAttributeMapper().getDateValue(modificationAttribute);
        Calendar modificationCalendar = Calendar.getInstance();
        modificationCalendar.setTime(taskDataTimeStamp);

        Calendar remoteTimeStamp = remoteWorkItem.getUpdated();
        return remoteTimeStamp.after(modificationCalendar);
    }

    /**
     * Sends every root attribute whose key starts with "custom.attribute.", one call per field.
     * These are the attributes that createCustomFieldAttributes creates.
     */
    private void updateCustomFields(TaskData taskData, IProgressMonitor monitor, PolarionClient client,
            String workItemUri) throws PolarionException {
        Map<String, TaskAttribute> attributes = taskData.getRoot().getAttributes();
        for (String key : attributes.keySet()) {
            if (key.startsWith("custom.attribute.")) {
                TaskAttribute customAttribute = attributes.get(key);
                // The prefix is 17 characters long. For example, "custom.attribute.risk" becomes
                // the server field id "risk".
                String customAttributeKey = key.substring("custom.attribute.".length());
                Object value = getCustomAttributeValue(customAttribute);
                // A null value is not sent, so an empty date field leaves the server value as it
                // is.
                if (value != null) {
                    client.getSoapClient().setCustomAttribute(monitor, workItemUri, customAttributeKey, value);
                }
            }
        }
    }

    /**
     * Converts the attribute value into the Java type the server expects, chosen by the editor
     * type that getAttributeEditorTypeForCustomField assigned when the attribute was created.
     */
    private Object getCustomAttributeValue(TaskAttribute customAttribute) {
        String type = customAttribute.getMetaData().getType();
        if (type.equals("date")
                || type.equals("dateTime")) {
            return customAttribute.getTaskData().getAttributeMapper().getDateValue(customAttribute);
        } else if (type.equals("longText")) {
            // A long text goes to the server as plain text, with the third Text argument set to
            // true, unlike the comment and description Text objects, which pass false.
            return new Text("text/plain", customAttribute.getValue(), true);
        } else if (type.equals("type.duration")) {
            GregorianCalendar calendar = new GregorianCalendar();
            Date dateValue = customAttribute.getTaskData().getAttributeMapper().getDateValue(customAttribute);
            // If the value cannot be read as a date, the raw string is sent unchanged instead of a
            // calendar.
            if (dateValue == null) {
                return customAttribute.getValue();
            }
            calendar.setTime(dateValue);
            return calendar;
        } else if (type.equals("type.time")) {
            return PolarionUtil.getTimeFromString(customAttribute.getValue());
        } else if (type.equals("singleSelect")) {
            return new EnumOptionId(customAttribute.getValue());
        } else if (type.equals("multiSelect")) {
            // Each selected option id becomes its own EnumOptionId. For example, the values "a"
            // and "b" become an array of two ids, and an empty selection becomes an empty array.
            List<String> selection = customAttribute.getValues();
            List<EnumOptionId> values = new ArrayList<EnumOptionId>();
            for (String key : selection) {
                EnumOptionId optionId = new EnumOptionId(key);
                values.add(optionId);
            }
            return values.toArray(new EnumOptionId[] {});
        } else {
            // Other types, such as shortText, integer, boolean, type.float and type.currency, are
            // sent as the raw attribute string.
            return customAttribute.getValue();
        }
    }

    /**
     * The three estimate and time fields are sent as their raw strings and only when they differ
     * from the old value; the server parses the duration text.
     */
    private void updateInitialEstimate(TaskData taskData, WorkItem workItem, TaskAttribute oldAttribute) {
        String key = PolarionTaskSchema.INITIAL_ESTIMATE.getKey();
        if (oldAttribute.getId().equals(key)) {
            String newValue = getChangedAttributeValue(oldAttribute, key, taskData);
            if (newValue != null) {
                workItem.setInitialEstimate(newValue);
            }
        }
    }

    private void updateRemainingEstimate(TaskData taskData, WorkItem workItem, TaskAttribute oldAttribute) {
        String key = PolarionTaskSchema.REMAINING_ESTIMATE.getKey();
        if (oldAttribute.getId().equals(key)) {
            String newValue = getChangedAttributeValue(oldAttribute, key, taskData);
            if (newValue != null) {
                workItem.setRemainingEstimate(newValue);
            }
        }
    }

    private void updateTimeSpent(TaskData taskData, WorkItem workItem, TaskAttribute oldAttribute) {
        String key = PolarionTaskSchema.TIME_SPENT.getKey();
        if (oldAttribute.getId().equals(key)) {
            String newValue = getChangedAttributeValue(oldAttribute, key, taskData);
            if (newValue != null) {
                workItem.setTimeSpent(newValue);
            }
        }
    }

    /**
     * A changed resolution is sent only when the operation chosen in the editor lists "resolution"
     * among its required fields. Otherwise the edit is dropped.
     */
    private void updateResolution(TaskData taskData, WorkItem workItem, TaskAttribute oldAttribute) {
        String key = DefaultTaskSchema.RESOLUTION.getKey();
        if (oldAttribute.getId().equals(key)) {
            // get required fields for resolution operation
            TaskAttribute root = taskData.getRoot();
            // The selected operation id picks the operation attribute. For example, id "3" selects
            // the attribute named TaskAttribute.PREFIX_OPERATION + "3", whose "workflow.required"
            // child lists the required field ids.
            String operationId = root.getMappedAttribute(TaskAttribute.OPERATION).getValue();
            TaskAttribute operationAttribute = root.getAttribute(TaskAttribute.PREFIX_OPERATION + operationId);
            List<String> requiredFields = operationAttribute.getAttribute("workflow.required")
                    .getValues();
            boolean resolutionRequired = requiredFields.contains("resolution");

            String newValue = getChangedAttributeValue(oldAttribute, key, taskData);
            if (newValue != null && resolutionRequired) {
                workItem.setResolution(new EnumOptionId(newValue));
            }
        }
    }

    /**
     * Runs the selected workflow action after every field change has been sent.
     */
    private void performWorkflowAction(TaskData taskData, IProgressMonitor monitor, PolarionClient client,
            String workItemUri) throws PolarionException {
        TaskAttribute operationAttribute = taskData.getRoot().getAttribute(TaskAttribute.OPERATION);
        TaskOperation taskOperation = taskData.getAttributeMapper().getTaskOperation(operationAttribute);
        String operationId = taskOperation.getOperationId();
        // "workflow.leave" means no transition is wanted. Any other operation id must be a decimal
        // action number such as "4", because Integer.valueOf throws NumberFormatException
        // otherwise.
        if (!operationId.equals("workflow.leave")) {
            int actionId = Integer.valueOf(operationId);
            client.getSoapClient().performWorkflowAction(monitor, workItemUri, actionId);
        }
    }

    /**
     * Reads the two children created in createPlanningAttributes and sends them as a single
     * constraint. Both the create path and the update path use this method.
     */
    private void updatePlanningConstraints(TaskData taskData, IProgressMonitor monitor, PolarionClient client,
            String workItemUri) throws PolarionException {
        TaskAttribute planningConstraint = taskData.getRoot().getAttribute(
                PolarionTaskSchema.PLANNING_CONSTRAINTS.getKey());
        TaskAttribute constraint = planningConstraint.getAttribute("planningConstraint.constraint");
        TaskAttribute date = planningConstraint.getAttribute("planningConstraint.date");
        // The date comes through the attribute mapper, so an unset or unparsable date gives null
        // and nothing is sent.
        Date newDate = taskData.getAttributeMapper().getDateValue(date);
        String newConstraint = constraint.getValue();
        // Sends only when both the date and the constraint are set; on update only when they changed.
        if (newDate != null && newConstraint != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(newDate);

            client.getSoapClient().addPlanningConstraint(monitor, workItemUri, calendar, newConstraint);
        }

    }

    /**
     * Posts the text of the new-comment attribute. An empty string posts nothing.
     */
    private void updateComments(TaskData taskData, IProgressMonitor monitor, PolarionClient client, String workItemUri)
            throws PolarionException {
        TaskAttribute newCommentAttribute = taskData.getRoot().getAttribute(DefaultTaskSchema.NEW_COMMENT.getKey());
        String newCommentText = newCommentAttribute.getValue();
        if (!newCommentText.equals("")) {
            Text newComment = new Text("text/plain", newCommentText, false);
            // A text that starts with the reply prefix is posted as a reply under the quoted
            // comment's own URI. If no comment attribute matches the number, it falls through to a
            // normal comment on the work item.
            if (newCommentText.startsWith("In reply to comment #")) {
                String commentNumber = findCommentNumber(newCommentText);

                TaskAttribute parentComment = taskData.getRoot().getAttribute(
                        TaskAttribute.PREFIX_COMMENT + commentNumber);
                if (parentComment != null) {
                    String parentUri = parentComment.getAttribute("comment.uri").getValue();
                    client.getSoapClient().createCommentAdvanced(monitor, parentUri, "", newComment, null);
                    return;
                }
            }
            client.getSoapClient().createComment(monitor, workItemUri, newComment);
        }
    }

    /**
     * Reads the comment number that directly follows the reply prefix. For example, "In reply to
     * comment #12 thanks" yields "12".
     */
    public String findCommentNumber(String newCommentText) {
        String commentNumber = "";
        int indexStart = "In reply to comment #".length();
        // The prefix has 21 characters. A shorter text yields "", and a text that is exactly the
        // prefix also yields "", because the loop below never starts.
        if (newCommentText.length() < indexStart) {
            return "";
        }
        // collect the digits that follow the reply prefix
        while (indexStart < newCommentText.length() && Character.isDigit(newCommentText.charAt(indexStart))) {
            commentNumber += newCommentText.charAt(indexStart);
            indexStart++;
        }
        return commentNumber;
    }

    private void updateSummary(TaskData taskData, WorkItem workItem, TaskAttribute taskAttribute) {
        String key = DefaultTaskSchema.SUMMARY.getKey();
        if (taskAttribute.getId().equals(key)) {
            // The result goes to setTitle without a null check, so when the summary is unchanged
            // or absent the title is set to null.
            workItem.setTitle(getChangedAttributeValue(taskAttribute, key, taskData));
        }
    }

    private void updateDescription(TaskData taskData, WorkItem workItem, TaskAttribute taskAttribute) {
        String key = PolarionTaskSchema.RICH_DESCRIPTION.getKey();
        if (taskAttribute.getId().equals(key)) {
            String content = getChangedAttributeValue(taskAttribute, key, taskData);
            if (content != null) {
                // The rich description is sent as HTML, unlike comments, which are sent as plain
                // text.
                workItem.setDescription(new Text("text/html", content, false));
            }
        }
    }

    private void updateOwner(TaskData taskData, WorkItem workItem, TaskAttribute taskAttribute,
            PolarionClient client, IProgressMonitor monitor) {
        String key = DefaultTaskSchema.USER_ASSIGNED.getKey();
        if (taskAttribute.getId().equals(key)) {
            String newOwner = getChangedAttributeValue(taskAttribute, key, taskData);
            if (newOwner != null) {
                try {
                    // The attribute's old value is passed along with the new owner, so the server
                    // gets both the previous assignee and the new one.
                    client.getSoapClient().setAssignee(monitor, workItem.getUri(), newOwner, taskAttribute.getValue());
                } catch (PolarionException e) {
                    StatusHandler.log(new Status(IStatus.ERROR, "com.selvovo.polarion.core",
                            "Could not set retrieve user '" + newOwner + "' as new assignee."));
                }
            }
        }
    }

    private void updateSeverity(TaskData taskData, WorkItem workItem, TaskAttribute taskAttribute) {
        String key = DefaultTaskSchema.SEVERITY.getKey();
        if (taskAttribute.getId().equals(key)) {
            String newValue = getChangedAttributeValue(taskAttribute, key, taskData);
            if (newValue != null) {
                workItem.setSeverity(new EnumOptionId(newValue));
            }
        }
    }

    private void updateTimePoint(TaskData taskData, WorkItem workItem, TaskAttribute taskAttribute,
            PolarionClient client) {
        String key = PolarionTaskSchema.TIME_POINT.getKey();
        // The null check lets createNewWorkItem pass an attribute that may be missing.
        if (taskAttribute != null && taskAttribute.getId().equals(key)) {
            String newTimePoint = getChangedAttributeValue(taskAttribute, key, taskData);
            setTimepoint(taskData, workItem, client, newTimePoint);
        }
    }

    /**
     * Resolves the time point id against the project's configured time points and sets the first
     * one with a matching id. A null id, or an id that matches no time point, leaves the
     * WorkItem's time point unset.
     */
    private void setTimepoint(TaskData taskData, WorkItem workItem, PolarionClient client, String newTimePoint) {
        if (newTimePoint != null) {
            List<TimePoint> timePoints = client.getRepositoryConfiguration().getTimePoints(
                    PolarionUtil.getStringValue(taskData, PolarionTaskSchema.PROJECT.getKey()));
            for (TimePoint timePoint : timePoints) {
                if (timePoint.getId().equals(newTimePoint)) {
                    workItem.setTimePoint(timePoint);
                    return;
                }
            }
        }
    }

    private void updatePriority(TaskData taskData, WorkItem workItem, TaskAttribute taskAttribute) {
        String key = PolarionTaskSchema.PRIORITY.getKey();
        if (taskAttribute.getId().equals(key)) {
            String newPriority = getChangedAttributeValue(taskAttribute, key, taskData);
            if (newPriority != null) {
                workItem.setPriority(new PriorityOptionId(newPriority));
            }
        }
    }

    private void updateDueDate(TaskData taskData, WorkItem workItem, TaskAttribute taskAttribute) {
        String key = PolarionTaskSchema.DUE_DATE.getKey();
        if (taskAttribute.getId().equals(key)) {
            // The due date is set whenever the attribute appears among the old attributes, read
            // from the new data without comparing it to the old value; an empty date gives null.
            workItem.setDueDate(taskData.getAttributeMapper().getDateValue(
                    taskData.getRoot().getAttribute(PolarionTaskSchema.DUE_DATE.getKey())));
        }
    }

    /**
     * Returns the new value only when it is present and differs from the old one. For example, old
     * "High" and new "Low" give "Low", old "High" and new "High" give null, and a missing new
     * value gives null.
     */
    private String getChangedAttributeValue(TaskAttribute oldAttribute, String key, TaskData newData) {
        String oldValue = oldAttribute.getValue();
        String newValue = PolarionUtil.getStringValue(newData, key);
        if (newValue != null && !newValue.equals(oldValue)) {
            return newValue;
        } else {
            return null;
        }
    }

    /**
     * Builds the whole WorkItem locally, creates it with a single call, and then sets the parts
     * that need the new URI. If a later step fails, the work item already exists on the server and
     * the error is still thrown.
     */
    private RepositoryResponse createNewWorkItem(TaskRepository repository, TaskData taskData, IProgressMonitor monitor)
            throws CoreException {
        // create work item
        PolarionClientManager clientManager = PolarionCorePlugin.getRepositoryConnector().getClientManager();
        PolarionClient client = clientManager.getClient(repository);
        try {
            WorkItem workItem = new WorkItem();
            TaskAttribute root = taskData.getRoot();
            workItem.setTitle(root.getMappedAttribute(DefaultTaskSchema.SUMMARY.getKey()).getValue());
            String projectId = PolarionUtil.getStringValue(taskData, PolarionTaskSchema.PROJECT.getKey());
            // The project is sent as the object fetched from the server for the id, not as the
            // plain id string.
            workItem.setProject(client.getSoapClient().getProject(monitor, projectId));
            workItem.setType(new EnumOptionId(PolarionUtil.getStringValue(taskData, PolarionTaskSchema.TYPE.getKey())));
            workItem.setSeverity(new EnumOptionId(PolarionUtil.getStringValue(taskData, DefaultTaskSchema.SEVERITY
                    .getKey())));
            workItem.setPriority(new PriorityOptionId(PolarionUtil.getStringValue(taskData,
                    PolarionTaskSchema.PRIORITY.getKey())));

            TaskAttribute timepointAttribute = root.getAttribute(PolarionTaskSchema.TIME_POINT.getKey());
            // On creation the time point is set straight from the attribute's current value,
            // because there is no old value to compare against.
            if (timepointAttribute != null) {
                setTimepoint(taskData, workItem, client, timepointAttribute.getValue());
            }
            // Here the same attribute is passed as both the old and the new state, so
            // getChangedAttributeValue finds no change and this call sets nothing.
            updateTimePoint(taskData, workItem, timepointAttribute, client);

            TaskAttribute descriptionAttribute = root.getAttribute(PolarionTaskSchema.RICH_DESCRIPTION.getKey());
            if (descriptionAttribute.getValue() != null) {
                workItem.setDescription(new Text("text/html", descriptionAttribute.getValue(), false));
            }

            String workItemUri = client.getSoapClient().createWorkItem(monitor, workItem);
            updatePlanningConstraints(taskData, monitor, client, workItemUri);
            TaskAttribute ownerAttribute = root.getAttribute(DefaultTaskSchema.USER_ASSIGNED.getKey());
            // The assignee is set only for a non-empty value, and the previous-assignee argument
            // is null because a new item has none.
            if (ownerAttribute.getValue() != null && ownerAttribute.getValue().length() > 0) {
                client.getSoapClient().setAssignee(monitor, workItemUri, ownerAttribute.getValue(), null);
            }
            updateCustomFields(taskData, monitor, client, workItemUri);
            // The returned URI is encoded to form the task id. updateWorkItem decodes it again
            // with PolarionUtil.decode.
            return new RepositoryResponse(RepositoryResponse.ResponseKind.TASK_CREATED, PolarionUtil.encode(workItemUri));
        } catch (PolarionException e) {
            // A cancellation wrapped inside the status is rethrown as the original
            // OperationCanceledException, so callers see a cancellation rather than a repository
            // error.
            if (e.getStatus() != null && e.getStatus().getException() instanceof OperationCanceledException) {
                throw (OperationCanceledException) e.getStatus().getException();
            } else {
                throw new CoreException(e.getStatus());
            }
        }
    }

    @Override
    public boolean initializeTaskData(TaskRepository repository, TaskData data, ITaskMapping initializationData,
            IProgressMonitor monitor) throws CoreException {
        // The standard entry point passes a null type id. That is only valid for new task data,
        // where the type is taken from the mapping instead.
        return initializeTaskData(repository, data, null, initializationData, monitor);
    }

    public boolean initializeTaskData(TaskRepository repository, TaskData data, String typeId,
            ITaskMapping initializationData, IProgressMonitor monitor) throws CoreException {

        // Creates every attribute that the posting code reads back by key. Keys that are missing
        // here would make those lookups return null later.
        TaskAttribute root = data.getRoot();

        // init main attributes
        DefaultTaskSchema.SUMMARY.createAttribute(root);
        PolarionTaskSchema.RICH_DESCRIPTION.createAttribute(root);
        TaskAttribute projectAttribute = PolarionTaskSchema.PROJECT.createAttribute(root);
        TaskAttribute typeAttribute = PolarionTaskSchema.TYPE.createAttribute(root);
        DefaultTaskSchema.SEVERITY.createAttribute(root);
        DefaultTaskSchema.STATUS.createAttribute(root);
        PolarionTaskSchema.PRIORITY.createAttribute(root);
        DefaultTaskSchema.USER_ASSIGNED.createAttribute(root);
        DefaultTaskSchema.DATE_MODIFICATION.createAttribute(root);
        DefaultTaskSchema.DATE_CREATION.createAttribute(root);
        PolarionTaskSchema.LINKED_WORKITEMS.createAttribute(root);
        PolarionTaskSchema.BACKLINKED_WORKITEMS.createAttribute(root);
        DefaultTaskSchema.DATE_COMPLETION.createAttribute(root);

        // The planning attributes are created before the workflow and reporter attributes;
        // createPlanningAttributes also adds the two constraint children.
        createPlanningAttributes(root);
        PolarionTaskSchema.WORKFLOW_ACTION.createAttribute(root);
        TaskAttribute reporterAttribute = DefaultTaskSchema.USER_REPORTER.createAttribute(root);

        // init special fields
        String projectId = null;

        // New task data takes its reporter from the repository credentials and its project and
        // type from the initialization mapping. That mapping must be a PolarionTaskMapping, or the
        // cast fails with ClassCastException.
        if (data.isNew()) {
            String currentUser = repository.getCredentials(AuthenticationType.REPOSITORY).getUserName();
            reporterAttribute.setValue(currentUser);

            PolarionTaskMapping polarionMapping = (PolarionTaskMapping) initializationData;
            projectId = polarionMapping.getProjectId();
            projectAttribute.setValue(projectId);

            typeId = polarionMapping.getTypeId();
            typeAttribute.setValue(typeId);

            // custom fields with values
            try {
                // Custom field attributes are created only for new work items here, using the
                // project and type chosen in the mapping.
                createCustomFieldAttributes(repository, data, projectId, typeId, monitor);
            } catch (PolarionException e) {
                throw new CoreException(e.getStatus());
            }
        } else { // initialize for existing work item
            // For an existing work item the caller must supply the type, and the project is parsed
            // from the decoded task id.
            Assert.isNotNull(typeId);
            projectId = PolarionUtil.extractProjectIdFromUri(PolarionUtil.decode(data.getTaskId()));
            DefaultTaskSchema.NEW_COMMENT.createAttribute(root); // add new-comment field
            TaskAttribute resolutionAttribute = DefaultTaskSchema.RESOLUTION.createAttribute(root);
            // The resolution attribute is given the operation kind, so it belongs with the
            // workflow operations rather than with the plain fields.
            resolutionAttribute.getMetaData().setKind(TaskAttribute.KIND_OPERATION);
        }

        // add options to attributes
        PolarionClient client = PolarionCorePlugin.getRepositoryConnector().getClientManager().getClient(repository);
        TaskAttribute timePointAttribute = PolarionTaskSchema.TIME_POINT.createAttribute(root);
        client.initializeTimePointOptions(projectId, timePointAttribute);

        TaskAttribute severityAttribute = root.getAttribute(DefaultTaskSchema.SEVERITY.getKey());
        client.initializeSeverityOptions(projectId, typeId, severityAttribute);

        TaskAttribute priorityAttribute = root.getAttribute(DefaultTaskSchema.PRIORITY.getKey());
        client.initializePriorityOptions(projectId, priorityAttribute);

        return true;
    }

    /**
     * Creates one "custom.attribute.<id>" child per custom field configured for the project and
     * type. Each child gets an editor type, a label, an optional description, enum options where
     * they apply, and a boolean "custom.required" child.
     */
    public void createCustomFieldAttributes(TaskRepository repository, TaskData taskData, String projectId,
            String typeId, IProgressMonitor monitor) throws PolarionException {
        PolarionClientManager clientManager = PolarionCorePlugin.getRepositoryConnector().getClientManager();
        PolarionClient client = clientManager.getClient(repository);
        List<CustomFieldType> customFieldTypes = client.getRepositoryConfiguration().getCustomFieldTypes(projectId,
                typeId);
        for (CustomFieldType customFieldType : customFieldTypes) {
            TaskAttribute customAttribute = taskData.getRoot().createAttribute(
                    "custom.attribute." + customFieldType.getId());
            TaskAttributeMetaData metaData = customAttribute.getMetaData();
            metaData.setKind(TaskAttribute.KIND_DEFAULT);
            // The editor type chosen here later decides how getCustomAttributeValue converts the
            // value before it is sent.
            metaData.setType(getAttributeEditorTypeForCustomField(customFieldType));
            metaData.setLabel(customFieldType.getName());
            if (customFieldType.getDescription() != null) {
                metaData.putValue(TaskAttribute.META_DESCRIPTION, customFieldType.getDescription());
            }
            // Only enum fields have their options loaded, and the options come from the enum id
            // the field refers to.
            if (customFieldType instanceof EnumCustomFieldType) {
                fillEnumOptions(client, projectId, typeId, customFieldType, customAttribute, monitor);
            }
            TaskAttribute requiredAttribute = customAttribute.createAttribute("custom.required");
            taskData.getAttributeMapper().setBooleanValue(requiredAttribute, customFieldType.isRequired());
        }
    }

    private void fillEnumOptions(PolarionClient client, String projectId, String workItemType,
            CustomFieldType customFieldType, TaskAttribute customAttribute, IProgressMonitor monitor)
            throws PolarionException {
        EnumCustomFieldType enumCustomFieldType = (EnumCustomFieldType) customFieldType;
        String enumId = enumCustomFieldType.getEnumId();
        List<EnumOption> enumOptions = client.getRepositoryConfiguration().getCustomFieldEnumOptions(projectId,
                workItemType, enumId);
        for (EnumOption enumOption : enumOptions) {
            // Each option is stored as its id paired with its display name, so the id is what is
            // later sent inside an EnumOptionId.
            customAttribute.putOption(enumOption.getId(), enumOption.getName());
        }
    }

    /**
     * Maps the local part of the field's type name to an editor type. For example, "Text" gives
     * "longText", which is later sent as a Text object, and "duration" gives "type.duration",
     * which is later sent as a calendar.
     */
    private String getAttributeEditorTypeForCustomField(CustomFieldType customFieldType) {
        String localType = customFieldType.getType().getLocalPart();
        if ("string".equals(localType)) {
            return "shortText";
        } else if ("boolean".equals(localType)) {
            return "boolean";
        } else if ("Text".equals(localType)) {
            return "longText";
        } else if ("int".equals(localType)) {
            return "integer";
        } else if ("float".equals(localType)) {
            return "type.float";
        } else if ("currency".equals(localType)) {
            return "type.currency";
        } else if ("time".equals(localType)) {
            return "type.time";
        } else if ("dateTime".equals(localType)) {
            return "dateTime";
        } else if ("date".equals(localType)) {
            return "date";
        } else if ("duration".equals(localType)) {
            return "type.duration";
        } else if ("ArrayOfEnumOptionId".equals(localType)) {
            return "multiSelect";
        } else if (customFieldType instanceof EnumCustomFieldType) {
            return "singleSelect";
        } else {
            // Any unrecognised type falls back to a short text field, so its value is sent as a
            // plain string.
            return "shortText";
        }
    }

    /**
     * The constraint container gets the two children that updatePlanningConstraints reads, and all
     * seven planning attributes share the kind "kind.planning" so they are grouped together.
     */
    private void createPlanningAttributes(TaskAttribute root) {
        TaskAttribute planningConstraint = PolarionTaskSchema.PLANNING_CONSTRAINTS.createAttribute(root);
        planningConstraint.createAttribute("planningConstraint.constraint");
        planningConstraint.createAttribute("planningConstraint.date");
        TaskAttribute initialEstimateAttribute = PolarionTaskSchema.INITIAL_ESTIMATE.createAttribute(root);
        TaskAttribute remainingEstimateAttribute = PolarionTaskSchema.REMAINING_ESTIMATE.createAttribute(root);
        TaskAttribute timeSpentAttribute = PolarionTaskSchema.TIME_SPENT.createAttribute(root);
        TaskAttribute dueDateAttribute = PolarionTaskSchema.DUE_DATE.createAttribute(root);
        TaskAttribute plannedStartAttribute = PolarionTaskSchema.PLANNED_START.createAttribute(root);
        TaskAttribute plannedEndAttribute = PolarionTaskSchema.PLANNED_END.createAttribute(root);
        final String KIND_PLANNING = "kind.planning";
        initialEstimateAttribute.getMetaData().setKind(KIND_PLANNING);
        remainingEstimateAttribute.getMetaData().setKind(KIND_PLANNING);
        timeSpentAttribute.getMetaData().setKind(KIND_PLANNING);
        dueDateAttribute.getMetaData().setKind(KIND_PLANNING);
        planningConstraint.getMetaData().setKind(KIND_PLANNING);
        plannedStartAttribute.getMetaData().setKind(KIND_PLANNING);
        plannedEndAttribute.getMetaData().setKind(KIND_PLANNING);
    }

    @Override
    public TaskAttributeMapper getAttributeMapper(final TaskRepository taskRepository) {
        // A new mapper is created on every call for the given repository, so no mapper state is
        // shared between calls.
        return new PolarionTaskAttributeMapper(taskRepository);
    }

}
