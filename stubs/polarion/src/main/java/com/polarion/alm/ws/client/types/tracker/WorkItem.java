/*
 * Stand-in for the Polarion web-service bean WorkItem (com.polarion.alm.ws.client, not served): the
 * properties the connector reads and writes, filled by the in-memory server of this bundle.
 */
package com.polarion.alm.ws.client.types.tracker;

import com.polarion.alm.ws.client.types.Revision;
import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.projects.Project;
import com.polarion.alm.ws.client.types.projects.User;

/**
 * Stand-in bean {@code WorkItem}.
 */
public class WorkItem implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String uri;

	private String id;

	private String title;

	private Project project;

	private EnumOptionId type;

	private EnumOptionId status;

	private EnumOptionId severity;

	private PriorityOptionId priority;

	private EnumOptionId resolution;

	private TimePoint timePoint;

	private Text description;

	private java.util.Date dueDate;

	private String initialEstimate;

	private String remainingEstimate;

	private String timeSpent;

	private java.util.Calendar created;

	private java.util.Calendar updated;

	private java.util.Calendar resolvedOn;

	private java.util.Calendar plannedStart;

	private java.util.Calendar plannedEnd;

	private User author;

	private User[] assignee;

	private Category[] categories;

	private Comment[] comments;

	private LinkedWorkItem[] linkedWorkItems;

	private Attachment[] attachments;

	private PlanningConstraint[] planningConstraints;

	private Custom[] customFields;

	private Hyperlink[] hyperlinks;

	private Revision[] linkedRevisions;

	private WorkRecord[] workRecords;

	private Approval[] approvals;

	public WorkItem() {
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public EnumOptionId getType() {
		return type;
	}

	public void setType(EnumOptionId type) {
		this.type = type;
	}

	public EnumOptionId getStatus() {
		return status;
	}

	public void setStatus(EnumOptionId status) {
		this.status = status;
	}

	public EnumOptionId getSeverity() {
		return severity;
	}

	public void setSeverity(EnumOptionId severity) {
		this.severity = severity;
	}

	public PriorityOptionId getPriority() {
		return priority;
	}

	public void setPriority(PriorityOptionId priority) {
		this.priority = priority;
	}

	public EnumOptionId getResolution() {
		return resolution;
	}

	public void setResolution(EnumOptionId resolution) {
		this.resolution = resolution;
	}

	public TimePoint getTimePoint() {
		return timePoint;
	}

	public void setTimePoint(TimePoint timePoint) {
		this.timePoint = timePoint;
	}

	public Text getDescription() {
		return description;
	}

	public void setDescription(Text description) {
		this.description = description;
	}

	public java.util.Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(java.util.Date dueDate) {
		this.dueDate = dueDate;
	}

	public String getInitialEstimate() {
		return initialEstimate;
	}

	public void setInitialEstimate(String initialEstimate) {
		this.initialEstimate = initialEstimate;
	}

	public String getRemainingEstimate() {
		return remainingEstimate;
	}

	public void setRemainingEstimate(String remainingEstimate) {
		this.remainingEstimate = remainingEstimate;
	}

	public String getTimeSpent() {
		return timeSpent;
	}

	public void setTimeSpent(String timeSpent) {
		this.timeSpent = timeSpent;
	}

	public java.util.Calendar getCreated() {
		return created;
	}

	public void setCreated(java.util.Calendar created) {
		this.created = created;
	}

	public java.util.Calendar getUpdated() {
		return updated;
	}

	public void setUpdated(java.util.Calendar updated) {
		this.updated = updated;
	}

	public java.util.Calendar getResolvedOn() {
		return resolvedOn;
	}

	public void setResolvedOn(java.util.Calendar resolvedOn) {
		this.resolvedOn = resolvedOn;
	}

	public java.util.Calendar getPlannedStart() {
		return plannedStart;
	}

	public void setPlannedStart(java.util.Calendar plannedStart) {
		this.plannedStart = plannedStart;
	}

	public java.util.Calendar getPlannedEnd() {
		return plannedEnd;
	}

	public void setPlannedEnd(java.util.Calendar plannedEnd) {
		this.plannedEnd = plannedEnd;
	}

	public User getAuthor() {
		return author;
	}

	public void setAuthor(User author) {
		this.author = author;
	}

	public User[] getAssignee() {
		return assignee;
	}

	public void setAssignee(User[] assignee) {
		this.assignee = assignee;
	}

	public Category[] getCategories() {
		return categories;
	}

	public void setCategories(Category[] categories) {
		this.categories = categories;
	}

	public Comment[] getComments() {
		return comments;
	}

	public void setComments(Comment[] comments) {
		this.comments = comments;
	}

	public LinkedWorkItem[] getLinkedWorkItems() {
		return linkedWorkItems;
	}

	public void setLinkedWorkItems(LinkedWorkItem[] linkedWorkItems) {
		this.linkedWorkItems = linkedWorkItems;
	}

	public Attachment[] getAttachments() {
		return attachments;
	}

	public void setAttachments(Attachment[] attachments) {
		this.attachments = attachments;
	}

	public PlanningConstraint[] getPlanningConstraints() {
		return planningConstraints;
	}

	public void setPlanningConstraints(PlanningConstraint[] planningConstraints) {
		this.planningConstraints = planningConstraints;
	}

	public Custom[] getCustomFields() {
		return customFields;
	}

	public void setCustomFields(Custom[] customFields) {
		this.customFields = customFields;
	}

	public Hyperlink[] getHyperlinks() {
		return hyperlinks;
	}

	public void setHyperlinks(Hyperlink[] hyperlinks) {
		this.hyperlinks = hyperlinks;
	}

	public Revision[] getLinkedRevisions() {
		return linkedRevisions;
	}

	public void setLinkedRevisions(Revision[] linkedRevisions) {
		this.linkedRevisions = linkedRevisions;
	}

	public WorkRecord[] getWorkRecords() {
		return workRecords;
	}

	public void setWorkRecords(WorkRecord[] workRecords) {
		this.workRecords = workRecords;
	}

	public Approval[] getApprovals() {
		return approvals;
	}

	public void setApprovals(Approval[] approvals) {
		this.approvals = approvals;
	}

}
