/*
 * Turns Polarion work items fetched over SOAP into Mylyn TaskData, runs Lucene queries, and
 * downloads per-project configuration into a shared PolarionRepositoryConfiguration. performQuery
 * and getTaskData fetch work items through a lazily created PolarionSoapClient and pass each one
 * to convertWorkItemToTaskData. That method first loads the configuration if it is not yet marked
 * initialized. It then fills the root attributes, taking option lists from the configuration.
 * Finally the append helpers add comments, links, attachments, workflow operations, custom fields
 * and the remaining nested data. The configuration is marked initialized only after
 * updateConfiguration has stored every list it fetches.
 */
package com.selvovo.internal.polarion.core.client;

import com.polarion.alm.ws.client.types.Revision;
import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.projects.Project;
import com.polarion.alm.ws.client.types.projects.User;
import com.polarion.alm.ws.client.types.tracker.Approval;
import com.polarion.alm.ws.client.types.tracker.Attachment;
import com.polarion.alm.ws.client.types.tracker.Category;
import com.polarion.alm.ws.client.types.tracker.Comment;
import com.polarion.alm.ws.client.types.tracker.Custom;
import com.polarion.alm.ws.client.types.tracker.CustomFieldType;
import com.polarion.alm.ws.client.types.tracker.EnumCustomFieldType;
import com.polarion.alm.ws.client.types.tracker.EnumOption;
import com.polarion.alm.ws.client.types.tracker.EnumOptionId;
import com.polarion.alm.ws.client.types.tracker.Hyperlink;
import com.polarion.alm.ws.client.types.tracker.LinkedWorkItem;
import com.polarion.alm.ws.client.types.tracker.PlanningConstraint;
import com.polarion.alm.ws.client.types.tracker.TimePoint;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.polarion.alm.ws.client.types.tracker.WorkRecord;
import com.polarion.alm.ws.client.types.tracker.WorkflowAction;
import com.selvovo.internal.polarion.core.PolarionCorePlugin;
import com.selvovo.internal.polarion.core.PolarionTaskDataHandler;
import com.selvovo.internal.polarion.core.PolarionTaskMapper;
import com.selvovo.internal.polarion.core.PolarionTaskSchema;
import com.selvovo.internal.polarion.core.PolarionUtil;
import com.selvovo.internal.polarion.core.exceptions.PolarionException;
import com.selvovo.internal.polarion.core.model.HyperlinkRole;
import com.selvovo.internal.polarion.core.model.Priority;
import com.selvovo.internal.polarion.core.model.Resolution;
import com.selvovo.internal.polarion.core.model.Severity;
import com.selvovo.internal.polarion.core.model.WorkItemStatus;
import com.selvovo.internal.polarion.core.model.WorkItemType;
import com.selvovo.internal.polarion.core.model.WorkRecordType;
import com.selvovo.internal.polarion.core.tasktop.DefaultTaskSchema;
import com.selvovo.internal.polarion.core.tasktop.TasktopTaskSchema;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.axis.types.Time;
import org.apache.commons.lang.time.DateFormatUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.commons.net.AbstractWebLocation;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.IRepositoryPerson;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.mylyn.tasks.core.data.TaskOperation;
import org.eclipse.osgi.util.NLS;

/**
 * Client for a Polarion repository.
 */
public class PolarionClient {

    /**
     * Repository web location. It supplies the base URL used to rewrite inline description images,
     * and the repository credentials whose user name decides comment visibility.
     */
    private final AbstractWebLocation location;

    /**
     * Stays null until getSoapClient is first called; the same client is then created once and
     * reused for every later request.
     */
    private PolarionSoapClient soapClient;

    /**
     * Per-project and per-type configuration cache. The initialize*Options methods and the status
     * lookup read it, and updateConfiguration writes it.
     */
    private final PolarionRepositoryConfiguration configuration;

    /**
     * Both arguments must be non-null, or Assert throws. No network contact happens here; the SOAP
     * client is only built on first use.
     */
    public PolarionClient(AbstractWebLocation location, PolarionRepositoryConfiguration configuration) {
        Assert.isNotNull(location);
        Assert.isNotNull(configuration);
        this.location = location;
        this.configuration = configuration;
    }

    public AbstractWebLocation getLocation() {
        return location;
    }

    /**
     * On the first call this builds the client for the stored location and runs
     * initializeServices. Every later call returns that same instance without initializing it
     * again.
     */
    public PolarionSoapClient getSoapClient() throws PolarionException {
        if (soapClient == null) {
            soapClient = new PolarionSoapClient(location);
            soapClient.initializeServices();
        }
        return soapClient;
    }

    public synchronized PolarionRepositoryConfiguration getRepositoryConfiguration() {
        return configuration;
    }

    /**
     * Reports whether markInitialized has been called on the configuration.
     * convertWorkItemToTaskData uses it to decide whether to download configuration first.
     */
    public synchronized boolean hasRepositoryConfiguration() {
        return configuration.isInitialized();
    }

    /**
     * Progress is split into two units: one for the server query and one for conversion, which is
     * subdivided per work item. Any CoreException during conversion is rewrapped as a
     * PolarionException with the same status, and the remaining items are not converted.
     */
    @SuppressWarnings("deprecation")
    public void performQuery(TaskRepository repository, IRepositoryQuery query, TaskDataCollector collector,
            IProgressMonitor monitor) throws PolarionException {

        String luceneQuery = getQueryString(query);

        // Policy.monitorFor swaps a null monitor for a no-op one, so the progress calls below are
        // valid even when the caller passes null.
        monitor = Policy.monitorFor(monitor);
        monitor.beginTask("Synchronizing work items...", 2);

        WorkItem[] workItems = getSoapClient().performQuery(repository, luceneQuery, monitor);

        monitor.worked(1);
        IProgressMonitor convertMonitor = Policy.subMonitorFor(monitor, 1);
        // One tick per returned work item, so conversion progress advances evenly across the
        // result set.
        convertMonitor.beginTask("", workItems.length);

        for (WorkItem workItem : workItems) {
            TaskData taskData;
            try {
                taskData = convertWorkItemToTaskData(repository, workItem, monitor);
                convertMonitor.worked(1);
            } catch (CoreException e) {
                throw new PolarionException(e.getStatus());
            }
            // Query results are flagged partial before the collector receives them, which marks
            // them in Mylyn as not holding full task data.
            taskData.setPartial(true);
            collector.accept(taskData);
        }
        monitor.done();

    }

    /**
     * A query counts as complex only when its complex attribute equals exactly "true". For
     * example, "TRUE" or a missing attribute both take the raw path. Complex queries are rebuilt
     * into Lucene by PolarionQueryBuilder. Otherwise the stored raw string is returned as is, and
     * that is null if the attribute is absent.
     */
    public static String getQueryString(IRepositoryQuery query) {
        String luceneQuery = "";
        String complexAttribute = query.getAttribute("com.selvovo.polarion.query.complex");
        boolean isComplexQuery = (complexAttribute != null && complexAttribute.equals("true"));
        if (isComplexQuery) {
            luceneQuery = PolarionQueryBuilder.from(query).generateLuceneQuery();
        } else {
            luceneQuery = query.getAttribute("query.lucence.raw.string");
        }
        return luceneQuery;
    }

    @SuppressWarnings("deprecation")
    public TaskData getTaskData(String taskId, TaskRepository repository, IProgressMonitor monitor)
            throws PolarionException {

        // Task ids are encoded work item URIs, as produced in convertWorkItemToTaskData, so the id
        // is decoded back to a URI before the SOAP lookup.
        WorkItem workItem = getSoapClient().getWorkItem(PolarionUtil.decode(taskId), monitor);

        try {
            return convertWorkItemToTaskData(repository, workItem, monitor);
        } catch (CoreException e) {
            throw new PolarionException(e.getStatus());
        }
    }

    private TaskData convertWorkItemToTaskData(TaskRepository repository, WorkItem workItem, IProgressMonitor monitor)
            throws CoreException, PolarionException {

        // The task id is the encoded work item URI. getTaskData and appendWorkflowActions rely on
        // this when they decode it back to a URI.
        String taskId = PolarionUtil.encode(workItem.getUri());
        PolarionTaskDataHandler taskDataHandler = PolarionCorePlugin.getRepositoryConnector().getTaskDataHandler();
        TaskAttributeMapper attributeMapper = taskDataHandler.getAttributeMapper(repository);
        TaskData taskData = new TaskData(attributeMapper, "com.selvovo.polarion", repository.getRepositoryUrl(),
                taskId);

        // Configuration is loaded lazily on the first conversion. It must be present before the
        // option lists, status names and custom field attributes below are filled from it.
        if (!hasRepositoryConfiguration()) {
            updateRepositoryConfiguration(repository, monitor);
        }

        // A work item without a project cannot be mapped. The error names the id extracted from
        // the URI, and performQuery and getTaskData rethrow it as a PolarionException.
        if (workItem.getProject() == null) {
            String workitemId = PolarionUtil.extractWorkItemIdFromUri(workItem.getUri());
            throw new CoreException(new Status(IStatus.ERROR, "com.selvovo.polarion.core",
                    "Corrupt working data, cannot retrieve workitem: " + workitemId));
        }

        String projectId = workItem.getProject().getId();
        String typeId = workItem.getType().getId();

        // initializeTaskData builds the schema attributes for this work item type. That is why the
        // getAttribute calls below are expected to find existing attributes instead of creating
        // them.
        taskDataHandler.initializeTaskData(repository, taskData, typeId, null, monitor);

        // title
        TaskAttribute root = taskData.getRoot();
        root.getAttribute(DefaultTaskSchema.SUMMARY.getKey()).setValue(workItem.getTitle());

        // type
        TaskAttribute type = root.getAttribute(PolarionTaskSchema.TYPE.getKey());
        // Options are filled before the value so the type id can be shown with its configured
        // name.
        initializeTypeOptions(projectId, type);
        type.setValue(workItem.getType().getId());

        TaskAttribute resolution = root.getMappedAttribute(DefaultTaskSchema.RESOLUTION.getKey());
        // Resolution options come from the configuration for this project and type. The value is
        // set only when the work item has a resolution.
        initializeResolutionOptions(projectId, typeId, resolution);
        if (workItem.getResolution() != null) {
            resolution.setValue(workItem.getResolution().getId());
        }

        // modified
        TaskAttribute modifyAttribute = root.getAttribute(DefaultTaskSchema.DATE_MODIFICATION.getKey());
        // The updated Calendar is converted to a Date and stored through the attribute mapper's
        // date encoding.
        taskData.getAttributeMapper().setDateValue(modifyAttribute, workItem.getUpdated().getTime());
        TaskAttribute taskUrlAttribute = root.createAttribute(DefaultTaskSchema.TASK_URL.getKey());
        // The URL is built by the connector from the repository URL and the encoded task id.
        taskUrlAttribute.setValue(PolarionCorePlugin.getRepositoryConnector().getTaskUrl(repository.getUrl(), taskId));

        // project
        root.getAttribute(PolarionTaskSchema.PROJECT.getKey()).setValue(projectId);

        // severity
        if (workItem.getSeverity() != null) {
            TaskAttribute severity = root.getAttribute(DefaultTaskSchema.SEVERITY.getKey());
            // Severity options are loaded only when the work item carries a severity. The stored
            // value is the severity id.
            initializeSeverityOptions(projectId, typeId, severity);
            severity.setValue(workItem.getSeverity().getId());
        }

        // priority
        if (workItem.getPriority() != null) {
            TaskAttribute polarionPriority = root.getAttribute(PolarionTaskSchema.PRIORITY.getKey());
            initializePriorityOptions(projectId, polarionPriority);
            String priority = workItem.getPriority().getId();
            // The priority id is parsed as a float, so a non-numeric id throws
            // NumberFormatException. The stored value is the option key of the mapped level.
            String description = PolarionTaskMapper.convertPolarionPriority(Float.valueOf(priority)).getDescription();
            // Worked example: a priority id "50" parses to 50.0 and maps to a level description.
            // That description is compared with option labels whose keys come from
            // initializePriorityOptions, such as "50.0". If several options share the description,
            // the last match in iteration order wins.
            for (java.util.Map.Entry<String, String> option : polarionPriority.getOptions().entrySet()) {
                if (option.getValue().equals(description)) {
                    polarionPriority.setValue(option.getKey());
                }
            }
        }

        // reporter
        User author = workItem.getAuthor();
        if (author != null) {
            TaskAttribute reporter = root.getAttribute(DefaultTaskSchema.USER_REPORTER.getKey());
            // A missing author id is stored as an empty string, and a missing name as an empty
            // name child, so both attributes always exist once an author is present.
            reporter.setValue(author.getId() != null ? author.getId() : "");
            reporter.getMetaData().setReadOnly(true);
            TaskAttribute nameAttribute = reporter.createAttribute("task.common.person.name");
            nameAttribute.setValue(author.getName() != null ? author.getName() : "");
        }

        // assignee
        User[] assignee = workItem.getAssignee();
        if (assignee != null && assignee.length > 0) {
            TaskAttribute assigned = root.getAttribute(DefaultTaskSchema.USER_ASSIGNED.getKey());
            // Only the first assignee is stored; any further assignees in the array are not
            // mapped.
            assigned.setValue(assignee[0].getId());
        }

        // due date
        if (workItem.getDueDate() != null) {
            TaskAttribute duedate = root.getAttribute(PolarionTaskSchema.DUE_DATE.getKey());
            taskData.getAttributeMapper().setDateValue(duedate, workItem.getDueDate());
        }

        // timePoint
        if (workItem.getTimePoint() != null && workItem.getTimePoint().getId() != null) {
            TaskAttribute timePoint = root.getAttribute(PolarionTaskSchema.TIME_POINT.getKey());
            initializeTimePointOptions(projectId, timePoint);
            timePoint.setValue(workItem.getTimePoint().getId());
        }

        // created
        if (workItem.getCreated() != null) {
            TaskAttribute created = root.getAttribute(DefaultTaskSchema.DATE_CREATION.getKey());
            taskData.getAttributeMapper().setDateValue(created, workItem.getCreated().getTime());
        }

        // description
        if (workItem.getDescription() != null) {
            TaskAttribute description = root.getAttribute(PolarionTaskSchema.RICH_DESCRIPTION.getKey());
            String descriptionContent = workItem.getDescription().getContent();

            // Inline image references in the HTML are rewritten to absolute attachment URLs before
            // the description is stored.
            descriptionContent = hijackInlineImageUrls(descriptionContent, projectId, taskId);
            description.setValue(descriptionContent);
        }

        // status
        String currentStatusLabel = "";
        if (workItem.getStatus() != null) {

            TaskAttribute status = root.getAttribute(DefaultTaskSchema.STATUS.getKey());
            String statusId = workItem.getStatus().getId();

            // The status value is the configured status name, not its id. If the configuration has
            // no list for this project and type, or no entry matches the id, the status attribute
            // is left unset.
            List<WorkItemStatus> statuses = getRepositoryConfiguration().getStatuses(projectId, typeId);
            if (statuses != null) {
                for (WorkItemStatus workItemStatus : statuses) {
                    if (workItemStatus.getId().equals(statusId)) {
                        currentStatusLabel = workItemStatus.getName();
                        status.setValue(currentStatusLabel);
                    }
                }
            }
        }

        // completion
        if (workItem.getResolvedOn() != null) {
            TaskAttribute completion = root.getAttribute(DefaultTaskSchema.DATE_COMPLETION.getKey());
            taskData.getAttributeMapper().setDateValue(completion, workItem.getResolvedOn().getTime());
        }

        // initialEstimate
        if (workItem.getInitialEstimate() != null) {
            TaskAttribute initialEstimate = root.getAttribute(PolarionTaskSchema.INITIAL_ESTIMATE.getKey());
            initialEstimate.setValue(workItem.getInitialEstimate());
        }

        // remainingEstimate
        if (workItem.getRemainingEstimate() != null) {
            TaskAttribute remainingEstimate = root.getAttribute(PolarionTaskSchema.REMAINING_ESTIMATE.getKey());
            remainingEstimate.setValue(workItem.getRemainingEstimate());
        }

        // TimeSpent
        if (workItem.getTimeSpent() != null) {
            TaskAttribute timeSpent = root.getAttribute(PolarionTaskSchema.TIME_SPENT.getKey());
            timeSpent.setValue(workItem.getTimeSpent());
        }

        // Planned Start
        if (workItem.getPlannedStart() != null) {
            TaskAttribute attribute = root.getAttribute(PolarionTaskSchema.PLANNED_START.getKey());
            // Both planned dates are given the planning kind so they are grouped together, apart
            // from the default attributes.
            attribute.getMetaData().setKind("kind.planning");
            taskData.getAttributeMapper().setDateValue(attribute, workItem.getPlannedStart().getTime());
        }

        // Planned End
        if (workItem.getPlannedEnd() != null) {
            TaskAttribute attribute = root.getAttribute(PolarionTaskSchema.PLANNED_END.getKey());
            attribute.getMetaData().setKind("kind.planning");
            taskData.getAttributeMapper().setDateValue(attribute, workItem.getPlannedEnd().getTime());
        }

        // Lock work Record
        if (workItem.getProject().getLockWorkRecordsDate() != null) {
            // The lock attribute is created only when the project defines a lock date for work
            // records.
            TaskAttribute lockWorkRecord = root.createAttribute("workrecords.lock");
            taskData.getAttributeMapper().setDateValue(lockWorkRecord,
                    workItem.getProject().getLockWorkRecordsDate());
        }

        // Order matters only for appendWorkflowActions, which needs the status label computed
        // above. Backlinks and allowed assignees each cost an extra SOAP call per converted work
        // item.
        appendComments(repository, taskData, workItem.getComments());
        appendLinkedItems(repository, taskData, workItem.getLinkedWorkItems(), PolarionTaskSchema.LINKED_WORKITEMS.getKey());
        LinkedWorkItem[] backlinkedItems = getSoapClient().getBacklinkedItems(monitor, workItem.getUri());
        appendLinkedItems(repository, taskData, backlinkedItems, PolarionTaskSchema.BACKLINKED_WORKITEMS.getKey());
        appendAttachments(repository, taskData, workItem.getAttachments());
        appendPlanningConstraints(repository, taskData, workItem.getPlanningConstraints());
        appendWorkflowActions(repository, taskData, currentStatusLabel, monitor);
        appendCustomAttributes(repository, taskData, workItem.getCustomFields(), projectId, workItem.getType().getId(), monitor);
        appendHyperlinks(repository, taskData, workItem.getHyperlinks());
        appendRevisions(repository, taskData, workItem.getLinkedRevisions());
        appendWorkRecords(repository, taskData, workItem.getWorkRecords());
        appendApprovals(repository, taskData, workItem.getApprovals());
        appendAllowedAssignees(repository, taskData, getSoapClient().getAllowedAssignees(monitor, workItem.getUri()));

        return taskData;
    }

    /**
     * Adds each user the server allows as assignee as an option on the assignee attribute, keyed
     * by id and labelled by name. It also registers the user as a repository person with that
     * name. A null or empty array leaves the options untouched.
     */
    private void appendAllowedAssignees(TaskRepository repository, TaskData taskData, User[] assignees) {
        if (assignees == null || assignees.length == 0) {
            return;
        }

        TaskAttribute root = taskData.getRoot();
        TaskAttribute attributeAssignee = root.getAttribute(DefaultTaskSchema.USER_ASSIGNED.getKey());

        for (User assignee : assignees) {
            String assigneeId = assignee.getId();
            IRepositoryPerson person = repository.createPerson(assigneeId);
            person.setName(assignee.getName());
            attributeAssignee.putOption(assigneeId, assignee.getName());
        }
    }

    /**
     * Points inline work item images at the attachment download path. For location URL L, project
     * P and work item id W, the text src="workitemimg:pic.png" becomes
     * src="L/wi-attachment/P/W/pic.png". The caller checks for a null description before calling
     * this.
     */
    private String hijackInlineImageUrls(String descriptionContent, String projectId, String taskId) {
        String attachmentBaseUrl = getLocation().getUrl() + "/wi-attachment/" + projectId + "/"
                + PolarionUtil.extractWorkItemIdFromUri(PolarionUtil.decode(taskId)) + "/";
        return descriptionContent.replaceAll("src\\=\"workitemimg\\:", "src=\"" + attachmentBaseUrl);
    }

    /**
     * Approvals are numbered from 1 in order, but only approvals that get an attribute advance the
     * counter. For example, three approvals where the second has no user id yield approvals.1 and
     * approvals.2. Each approval holds its status id and the approving person.
     */
    private void appendApprovals(TaskRepository repository, TaskData taskData, Approval[] approvals) {
        if (approvals == null || approvals.length == 0) {
            return;
        }
        TaskAttribute root = taskData.getRoot();
        int approvalNumber = 1;
        for (Approval approval : approvals) {
            String personId = approval.getUser().getId();
            if (personId == null) {
                // approvals without a user id are skipped
                continue;
            }
            TaskAttribute approvalAttribute = root.createAttribute("approvals." + approvalNumber);
            approvalAttribute.getMetaData().setType("type.approval");
            approvalAttribute.createAttribute("approval.status").setValue(approval.getStatus().getId());
            IRepositoryPerson person = repository.createPerson(personId);
            person.setName(approval.getUser().getName());
            taskData.getAttributeMapper().setRepositoryPerson(approvalAttribute.createAttribute("approval.user"), person);
            ++approvalNumber;
        }
    }

    /**
     * One attribute per work record, keyed by the record id. Each holds the record URI, its user
     * as a repository person, the type id, and the time spent and comment as strings via
     * PolarionUtil.asString.
     */
    private void appendWorkRecords(TaskRepository repository, TaskData taskData, WorkRecord[] workRecords) {
        if (workRecords == null || workRecords.length == 0) {
            return;
        }
        TaskAttribute root = taskData.getRoot();
        for (WorkRecord workRecord : workRecords) {
            TaskAttribute workRecordAttribute = root.createAttribute("work.record." + workRecord.getId());
            workRecordAttribute.getMetaData().setType("type.workrecord");
            workRecordAttribute.createAttribute("workrecord.uri").setValue(workRecord.getUri());
            IRepositoryPerson person = repository.createPerson(workRecord.getUser().getId());
            person.setName(workRecord.getUser().getName());
            taskData.getAttributeMapper().setRepositoryPerson(workRecordAttribute.createAttribute("workrecord.user"), person);
            workRecordAttribute.createAttribute("workrecord.type").setValue(workRecord.getType().getId());
            workRecordAttribute.createAttribute("workrecord.timespent").setValue(PolarionUtil.asString(workRecord.getTimeSpent()));
            workRecordAttribute.createAttribute("workrecord.comment").setValue(PolarionUtil.asString(workRecord.getComment()));
        }

    }

    /**
     * Each revision's attribute id is built from the Revision object's hashCode. Under it sit the
     * revision name, message and author as plain strings.
     */
    private void appendRevisions(TaskRepository repository, TaskData taskData, Revision[] revisions) {
        if (revisions == null || revisions.length == 0) {
            return;
        }
        TaskAttribute root = taskData.getRoot();
        for (Revision revision : revisions) {
            TaskAttribute revisionAttribute = root.createAttribute("revisions." + revision.hashCode());
            revisionAttribute.getMetaData().setType("type.revision");
            revisionAttribute.createAttribute("revision.name").setValue(revision.getName());
            revisionAttribute.createAttribute("revision.message").setValue(revision.getMessage());
            revisionAttribute.createAttribute("revision.author").setValue(revision.getAuthor());
        }
    }

    /**
     * Each hyperlink's attribute id comes from the Hyperlink object's hashCode. Under it sit the
     * link URI and the role id.
     */
    private void appendHyperlinks(TaskRepository repository, TaskData taskData, Hyperlink[] hyperlinks) {
        if (hyperlinks == null || hyperlinks.length == 0) {
            return;
        }
        TaskAttribute root = taskData.getRoot();
        for (Hyperlink hyperlink : hyperlinks) {
            TaskAttribute hyperlinkAttribute = root.createAttribute("hyperlinks." + hyperlink.hashCode());
            hyperlinkAttribute.getMetaData().setType("type.hyperlink");
            hyperlinkAttribute.createAttribute("hyperlink.uri").setValue(hyperlink.getUri());
            hyperlinkAttribute.createAttribute("hyperlink-role").setValue(hyperlink.getRole().getId());

        }
    }

    /**
     * Custom field attributes are created from the configuration even when the work item has no
     * custom values. Values are then written only where a matching attribute exists, so fields the
     * configuration does not define are skipped.
     */
    private void appendCustomAttributes(TaskRepository repository, TaskData taskData, Custom[] customFields,
            String projectId, String typeId, IProgressMonitor monitor) throws PolarionException {
        PolarionTaskDataHandler taskDataHandler = PolarionCorePlugin.getRepositoryConnector().getTaskDataHandler();

        // Create attributes
        taskDataHandler.createCustomFieldAttributes(repository, taskData, projectId, typeId, monitor);

        // Now update values
        if (customFields == null) {
            return;
        }
        for (Custom customField : customFields) {
            TaskAttribute attribute = taskData.getRoot().getAttribute("custom.attribute." + customField.getKey());
            if (attribute == null) {
                continue;
            }
            setCustomFieldValue(attribute, customField);
        }
    }

    /**
     * Converts by the runtime type of the value. Text gives its content. Time gives HH:mm, or
     * HH:mm:ss when seconds are non-zero: 14:30:00 becomes "14:30" and 14:30:15 stays "14:30:15".
     * Date and GregorianCalendar go through the mapper's date encoding. An enum array adds one
     * value per id. Integers, floats, strings and booleans use toString. Any other type is logged
     * as a warning and the attribute is left as it was.
     */
    private void setCustomFieldValue(TaskAttribute attribute, Custom customField) {
        Object value = customField.getValue();

        if (value instanceof Text) {
            Text textValue = (Text) value;
            attribute.setValue(textValue.getContent());
        } else if (value instanceof Time) {
            Time timeValue = (Time) value;
            Calendar calendar = timeValue.getAsCalendar();
            if (calendar.get(GregorianCalendar.SECOND) > 0) {
                attribute.setValue(DateFormatUtils.format(calendar.getTime(), "HH:mm:ss"));
            } else {
                attribute.setValue(DateFormatUtils.format(calendar.getTime(), "HH:mm"));
            }
        } else if (value instanceof Date) {
            attribute.getTaskData().getAttributeMapper().setDateValue(attribute, (Date) value);
        } else if (value instanceof GregorianCalendar) {
            GregorianCalendar calendar = (GregorianCalendar) value;
            attribute.getTaskData().getAttributeMapper().setDateValue(attribute, calendar.getTime());
        } else if (value instanceof EnumOptionId) {
            EnumOptionId enumOption = (EnumOptionId) value;
            attribute.setValue(enumOption.getId());
        } else if (value instanceof EnumOptionId[]) {
            for (EnumOptionId id : (EnumOptionId[]) value) {
                attribute.addValue(id.getId());
            }

        } else if (value instanceof Integer) {
            attribute.setValue(value.toString());
        } else if (value instanceof Float) {
            attribute.setValue(value.toString());
        } else if (value instanceof String || value instanceof Boolean) {
            attribute.setValue(value.toString());
        } else {
            StatusHandler.log(new Status(IStatus.WARNING, "com.selvovo.polarion.core", "Custom editor value '"
                    + customField.getValue().getClass().getCanonicalName() + "' not supported."));
        }

    }

    /**
     * Options are keyed by resolution id and labelled with the name. If the configuration has no
     * list for this project and type, no options are added.
     */
    private void initializeResolutionOptions(String projectId, String workItemType, TaskAttribute resolution) {
        List<Resolution> resolutions = getRepositoryConfiguration().getResolutions(projectId, workItemType);
        if (resolutions == null) {
            return;
        }
        for (Resolution workItemResolution : resolutions) {
            resolution.putOption(workItemResolution.getId(), workItemResolution.getName());
        }

    }

    /**
     * Always adds a default operation that keeps the current status, labelled for example "Leave
     * as 'Open'", and preselects it. It then adds one operation per workflow action from the
     * server. Each operation's id is the numeric action id as a string, and each carries its
     * required feature names under workflow.required.
     */
    @SuppressWarnings("deprecation")
    private void appendWorkflowActions(TaskRepository repository, TaskData taskData, String currentStatusLabel,
            IProgressMonitor monitor) throws CoreException, PolarionException {

        String workitemUri = PolarionUtil.decode(taskData.getTaskId());
        List<WorkflowAction> workflowActions = getSoapClient().getWorkflowActions(monitor, workitemUri);
        TaskAttribute stayOnPage = taskData.getRoot().createAttribute("task.common.operation-workflow.leave");
        // The leave operation requires no fields, so its required list is set empty rather than
        // left absent.
        stayOnPage.createAttribute("workflow.required").setValues(Collections.<String> emptyList());
        TaskOperation.applyTo(stayOnPage, "workflow.leave", "Leave as '" + currentStatusLabel + "'");
        // Preselects the leave operation so that submitting without a choice keeps the current
        // status.
        taskData.getRoot().getAttribute("task.common.operation").setValue("workflow.leave");

        for (WorkflowAction workflowAction : workflowActions) {
            String actionId = String.valueOf(workflowAction.getActionId());

            TaskAttribute op = taskData.getRoot().createAttribute("task.common.operation-" + actionId);
            TaskOperation.applyTo(op, actionId, workflowAction.getActionName());
            String requiredFeatures[] = workflowAction.getRequiredFeatures();
            op.createAttribute("workflow.required").setValues(Arrays.asList(requiredFeatures));
        }
    }

    /**
     * Writes each constraint's id and date as children of the schema's planning constraints
     * attribute. A null array leaves the attribute untouched.
     */
    private void appendPlanningConstraints(TaskRepository repository, TaskData taskData,
            PlanningConstraint[] planningConstraints) {
        if (planningConstraints == null) {
            return;
        }
        TaskAttribute planningConstraintsAttribute = taskData.getRoot().getAttribute(
                PolarionTaskSchema.PLANNING_CONSTRAINTS.getKey());
        for (PlanningConstraint planningConstraint : planningConstraints) {
            TaskAttribute itemAttribute = planningConstraintsAttribute.createAttribute("planningConstraint.constraint");
            itemAttribute.setValue(planningConstraint.getConstraint().getId());

            TaskAttribute itemAttributeDate = planningConstraintsAttribute.createAttribute("planningConstraint.date");
            taskData.getAttributeMapper().setDateValue(itemAttributeDate, planningConstraint.getDate().getTime());
        }
    }

    private void appendAttachments(TaskRepository repository, TaskData taskData, Attachment[] attachments) {
        if (attachments == null) {
            return;
        }

        // attachments are numbered by their position in the array
        for (int i = 1; i <= attachments.length; i++) {
            Attachment attachment = attachments[i - 1];
            // The attachment title serves as both comment and description, and the last update
            // time as the creation date. Content type is empty, and the deprecated, patch and
            // replace flags are all false.
            IRepositoryPerson author = repository.createPerson(attachment.getAuthor().getId());
            String comment = attachment.getTitle();
            String contentType = "";
            Date creationDate = attachment.getUpdated().getTime();
            Boolean deprecated = false;
            String description = attachment.getTitle();
            String fileName = attachment.getFileName();
            Long length = attachment.getLength();
            Boolean patch = false;
            Boolean replaceExisting = false;
            String url = attachment.getUrl();
            TasktopTaskSchema.createAttachmentAttribute(i, attachment.getId(), author, comment, contentType,
                    creationDate, deprecated, description, fileName, length, patch, replaceExisting, url,
                    taskData.getRoot());
        }
    }

    /**
     * Shared by forward links and backlinks: containerAttributeId selects which schema container
     * receives the entries. Children are named linkedWorkitem_1 up to linkedWorkitem_n in array
     * order, and each holds the linked work item URI and the role id.
     */
    private void appendLinkedItems(TaskRepository repository, TaskData taskData, LinkedWorkItem[] linkedWorkItems,
            String containerAttributeId) {
        if (linkedWorkItems == null) {
            return;
        }

        TaskAttribute topContainer = taskData.getRoot().getAttribute(containerAttributeId);
        int count = 1;
        for (LinkedWorkItem linkedWorkItem : linkedWorkItems) {
            TaskAttribute container = topContainer.createAttribute("linkedWorkitem_" + count);

            TaskAttribute itemAttribute = container.createAttribute("linkedWorkitemUri");
            itemAttribute.setValue(linkedWorkItem.getWorkItemURI());

            TaskAttribute roleAttribute = container.createAttribute("role");
            roleAttribute.setValue(linkedWorkItem.getRole().getId());

            ++count;
        }
    }

    /**
     * Comments hidden from the current user are skipped. Each shown comment is keyed by its id, so
     * the id must be numeric because it is also parsed into the comment number. A non-numeric id
     * throws NumberFormatException.
     */
    private void appendComments(TaskRepository repository, TaskData taskData, Comment[] comments) {

        if (comments == null) {
            return;
        }

        for (Comment comment : comments) {
            if (!isVisibleToCurrentUser(comment)) {
                continue;
            }
            TaskAttribute commentAttribute = taskData.getRoot().createAttribute(
                    "task.common.comment-" + comment.getId());
            commentAttribute.setValue(comment.getId());
            commentAttribute.createAttribute("comment.uri").setValue(comment.getUri());
            TaskCommentMapper taskComment = TaskCommentMapper.createFrom(commentAttribute);

            taskComment.setText(comment.getText().getContent());
            taskComment.setNumber(Integer.valueOf(comment.getId()));
            taskComment.setCreationDate(comment.getCreated().getTime());

            IRepositoryPerson author = repository.createPerson(comment.getAuthor().getId());
            author.setName(comment.getAuthor().getName());
            taskComment.setAuthor(author);

            taskComment.applyTo(commentAttribute);
        }

    }

    private boolean isVisibleToCurrentUser(Comment comment) {
        // A comment is shown when its visibility list is empty or contains the repository user
        // name from getCurrentUser.
        List<String> visibleTo = Arrays.asList(comment.getVisibleTo());
        // empty means all
        if (visibleTo.size() == 0 || visibleTo.contains(getCurrentUser())) {
            return true;
        }
        return false;
    }

    /**
     * The current user is the user name stored in the location's repository credentials, not an
     * identity reported by the server.
     */
    private String getCurrentUser() {
        AuthenticationCredentials credentials = getLocation().getCredentials(AuthenticationType.REPOSITORY);
        return credentials.getUserName();
    }

    /**
     * Option keys are each configured priority's minimum value as a float string, for example 50
     * becomes "50.0". Labels are the description of the mapped level. Several priorities can
     * therefore share a label under different keys, and convertWorkItemToTaskData picks among them
     * by label.
     */
    public void initializePriorityOptions(String projectId, TaskAttribute polarionPriority) {
        List<Priority> priorities = getRepositoryConfiguration().getPriorities(projectId);
        for (Priority configuredPriority : priorities) {
            float priority = configuredPriority.getMinValue();

            polarionPriority.putOption(Float.toString(priority),
                    PolarionTaskMapper.convertPolarionPriority(priority).getDescription());
        }

    }

    /**
     * Labels combine the name and the time point's date in the default locale's date format,
     * giving "name (formatted date)". Keys are the time point ids. A missing list adds no options.
     */
    public void initializeTimePointOptions(String projectId, TaskAttribute timePoint) {
        List<TimePoint> timePoints = getRepositoryConfiguration().getTimePoints(projectId);
        if (timePoints == null) {
            return;
        }
        for (TimePoint configuredTimePoint : timePoints) {
            String date = DateFormat.getDateInstance().format(configuredTimePoint.getTime());
            String label = configuredTimePoint.getName() + " (" + date + ")";

            timePoint.putOption(configuredTimePoint.getId(), label);
        }

    }

    private void initializeTypeOptions(String projectId, TaskAttribute type) {

        // Keys are type ids and labels are type names, taken from the project's configured types.
        List<WorkItemType> types = getRepositoryConfiguration().getTypes(projectId);
        for (WorkItemType workItemType : types) {
            type.putOption(workItemType.getTypeId(), workItemType.getTypeName());
        }
    }

    /**
     * Options are keyed by severity id and labelled by name for the given project and type. A
     * missing list adds no options.
     */
    public void initializeSeverityOptions(String projectId, String workItemType, TaskAttribute severityAttribute) {
        List<Severity> severities = getRepositoryConfiguration().getSeverities(projectId, workItemType);
        if (severities == null) {
            return;
        }
        for (Severity severity : severities) {
            severityAttribute.putOption(severity.getId(), severity.getName());
        }

    }

    /**
     * Runs the query once and discards the results, so an invalid query shows up as the
     * PolarionException from the SOAP call.
     */
    @SuppressWarnings("deprecation")
    public void validateQuery(TaskRepository repository, IRepositoryQuery query, IProgressMonitor monitor)
            throws PolarionException {

        String luceneQuery = getQueryString(query);
        getSoapClient().performQuery(repository, luceneQuery, monitor);
    }

    /**
     * Pull down configuration data from the repository.
     */
    public void updateRepositoryConfiguration(TaskRepository taskRepository, IProgressMonitor monitor)
            throws PolarionException {
        // markInitialized is reached only if the whole download returns normally. After a failure
        // the configuration stays uninitialized and the next conversion tries again.
        updateConfiguration(monitor);
        configuration.markInitialized();
    }

    private void updateConfiguration(IProgressMonitor monitor) throws PolarionException {
        // Thirty units overall: one for the project fetch, five after storing projects, and twenty
        // shared across all projects for their per-project work.
        monitor.beginTask("Updating Repository configuration", 30);

        // obtain projects
        monitor.subTask("Downloading projects");
        Project[] allProjects = getSoapClient().getAllProjects(new SubProgressMonitor(monitor, 1));
        // Only resolvable projects are stored as the project list, and only their configuration
        // is fetched below.
        Project[] projects = filterUnresolvableProjects(allProjects);
        configuration.setProjects(projects);
        monitor.worked(5);

        // Work Item Types
        SubProgressMonitor subProgressMonitor = new SubProgressMonitor(monitor, 20);
        // Four per-project steps share the twenty units: work item types, time points, categories
        // and relation roles.
        final int configurationArtifacts = 4;
        subProgressMonitor.beginTask("Updating project configuration", projects.length * configurationArtifacts);
        for (Project project : projects) {
            String projectId = project.getId();

            monitor.subTask(NLS.bind("Downloading work item types for {0}", project.getName()));
            List<WorkItemType> types = getSoapClient().getWorkItemTypes(projectId, subProgressMonitor);
            configuration.setWorkItemTypes(projectId, types);

            subProgressMonitor.worked(1);

            // For each type, custom field types are fetched first. Any enum-typed fields get their
            // options fetched next. Then severities, resolutions, statuses, hyperlink roles and
            // work record types follow, all stored under the project id and type id.
            for (WorkItemType workItemType : types) {
                monitor.subTask(NLS.bind("Downloading information for {0} in {1}", workItemType.getTypeName(),
                        project.getName()));
                List<CustomFieldType> definedCustomFieldTypes = getSoapClient().getDefinedCustomFieldTypes(
                        subProgressMonitor, projectId, workItemType.getTypeId());
                SubProgressMonitor wiTypeSubProgressMonitor = new SubProgressMonitor(subProgressMonitor, 1);
                // One unit per custom field plus five for the five lists fetched after the custom
                // fields.
                wiTypeSubProgressMonitor.beginTask("Updating project configuration",
                        types.size() * (definedCustomFieldTypes.size() + 5));

                String typeId = workItemType.getTypeId();
                configuration.setCustomFieldTypes(projectId, typeId, definedCustomFieldTypes);

                for (CustomFieldType customFieldType : definedCustomFieldTypes) {
                    // Only enum-typed custom fields need extra data: their option lists are
                    // fetched and stored under the field's enum id.
                    if (customFieldType instanceof EnumCustomFieldType) {
                        EnumCustomFieldType enumFieldType = (EnumCustomFieldType) customFieldType;
                        String enumId = enumFieldType.getEnumId();
                        List<EnumOption> enumOptions = getSoapClient().getEnumOptionsForIdWithControl(projectId,
                                typeId, enumId, wiTypeSubProgressMonitor);
                        configuration.setCustomFieldEnumOptions(projectId, typeId, enumId, enumOptions);
                    }
                    wiTypeSubProgressMonitor.worked(1);
                }
                List<Severity> severities = getSoapClient()
                        .getSeverities(projectId, typeId, wiTypeSubProgressMonitor);
                configuration.setSeverities(projectId, typeId, severities);
                wiTypeSubProgressMonitor.worked(1);

                List<Resolution> resolutions = getSoapClient().getResolutions(projectId, typeId,
                        wiTypeSubProgressMonitor);
                configuration.setResolutions(projectId, typeId, resolutions);
                wiTypeSubProgressMonitor.worked(1);

                List<WorkItemStatus> statuses = getSoapClient()
                        .getStatuses(projectId, typeId, wiTypeSubProgressMonitor);
                configuration.setStatuses(projectId, typeId, statuses);
                wiTypeSubProgressMonitor.worked(1);

                List<HyperlinkRole> roles = getSoapClient().getHyperlinkRoles(projectId, typeId,
                        wiTypeSubProgressMonitor);
                configuration.setHyperlinkRoles(projectId, typeId, roles);
                wiTypeSubProgressMonitor.worked(1);

                List<WorkRecordType> workRecordTypes = getSoapClient().getWorkRecordTypes(projectId, typeId,
                        wiTypeSubProgressMonitor);
                configuration.setWorkRecordTypes(projectId, typeId, workRecordTypes);
                wiTypeSubProgressMonitor.worked(1);
            }

            monitor.subTask(NLS.bind("Downloading timepoints for {0}", project.getName()));
            List<TimePoint> timepoints = getSoapClient().getTimepoints(projectId, subProgressMonitor);
            configuration.setTimePoints(projectId, timepoints);
            subProgressMonitor.worked(1);

            monitor.subTask(NLS.bind("Downloading categories for {0}", project.getName()));
            List<Category> categories = getSoapClient().getCategories(projectId, subProgressMonitor);
            configuration.setCategories(projectId, categories);
            subProgressMonitor.worked(1);

            monitor.subTask(NLS.bind("Downloading relation roles for {0}", project.getName()));
            // Relation roles are one project-wide list, read from the work item link role enum and
            // not fetched per type.
            List<EnumOption> relationRoles = getSoapClient().getAllEnumOptionsForId(projectId, "workitem-link-role",
                    subProgressMonitor);
            configuration.setRelationRoles(projectId, relationRoles);
            subProgressMonitor.worked(1);

        }
        subProgressMonitor.done();
        monitor.done();

    }

    /**
     * Keeps projects not flagged unresolvable, in their original order. An empty input gives an
     * empty array.
     */
    private Project[] filterUnresolvableProjects(Project[] allProjects) {
        List<Project> projects = new ArrayList<Project>();
        for (Project project : allProjects) {
            if (!project.isUnresolvable()) {
                projects.add(project);
            }
        }
        return projects.toArray(new Project[projects.size()]);
    }

}
