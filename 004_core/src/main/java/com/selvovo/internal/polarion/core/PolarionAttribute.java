package com.selvovo.internal.polarion.core;

/**
 * Holds attribute keys and value strings shared across the connector and is never instantiated.
 * Each PREFIX_ constant ends in a dot and forms the start of longer keys.
 */
public class PolarionAttribute {

	public static final String ID = "id";
	public static final String TYPE = "type";
	public static final String TITLE = "title";
	public static final String SEVERITY = "severity";
	public static final String PROJECT = "project";
	public static final String PRIORITY = "priority";
	public static final String AUTHOR = "author";
	public static final String ASSIGNEE = "assignee";
	public static final String UPDATED = "updated";
	public static final String DUE_DATE = "dueDate";
	public static final String TIME_POINT = "timePoint";
	public static final String RESOLUTION = "resolution";
	public static final String STATUS = "status";

	public static final String TEXT_TYPE_PLAIN = "text/plain";
	public static final String TEXT_TYPE_HTML = "text/html";

	public static final String LINKED_WORKITEMS = "linked.workitems";
	public static final String BACKLINKED_WORKITEMS = "backlinked.workitems";

	public static final String PLANNING_CONSTRAINT = "planningConstraint";
	/**
	 * Derived keys are "planningConstraint.constraint" and "planningConstraint.date", so renaming
	 * PLANNING_CONSTRAINT changes both.
	 */
	public static final String PLANNING_CONSTRAINT_CONSTRAINT = PLANNING_CONSTRAINT + ".constraint";
	public static final String PLANNING_CONSTRAINT_DATE = PLANNING_CONSTRAINT + ".date";

	public static final String AVAILABLE_WORKFLOW_ACTIONS = "available.workflow.actions";
	public static final String WORKFLOW_ACTION = "workflow.action";

	public static final String WORKFLOW_LEAVE = "workflow.leave";
	public static final String RESOLVED_ON = "resolvedOn";

	public static final String PREFIX_CUSTOM_ATTRIBUTES = "custom.attribute.";
	public static final String TYPE_DURATION = "type.duration";

	public static final String TYPE_HYPERLINK = "type.hyperlink";
	public static final String PREFIX_HYPERLINK = "hyperlinks.";
	public static final String HYPERLINK_URI = "hyperlink.uri";
	public static final String HYPERLINK_ROLE = "hyperlink-role";
	public static final String HYPERLINK_IS_NEW = "hyperlink.is.new";

	public static final String TYPE_RICH_HTML = "html";
	public static final String WORKFLOW_REQUIRED_FIELDS = "workflow.required";
	public static final String KIND_PLANNING = "kind.planning";

	public static final String INITIAL_ESTIMATE = "initialEstimate";
	public static final String REMAINING_ESTIMATE = "remainingEstimate";
	public static final String TIME_SPENT = "timeSpent";
	public static final String TYPE_TIME = "type.time";

	public static final String PREFIX_REVISION = "revisions.";
	public static final String TYPE_REVISION = "type.revision";
	public static final String REVISION_NAME = "revision.name";
	public static final String REVISION_MESSAGE = "revision.message";
	public static final String REVISION_AUTHOR = "revision.author";
	/**
	 * This is a URL path fragment, not an attribute key. getPublicRevisionUrl places it between
	 * the repository URL and the revision, giving repository URL + this fragment + "1234" for
	 * revision "1234".
	 */
	public static final String REVISION_PUBLIC_URL = "/#/repository/browser?tab=revisionDetails&rev=";

	public static final String TYPE_FLOAT = "type.float";
	public static final String TYPE_CURRENCY = "type.currency";

	public static final String PLANNED_START = "plannedStart";
	public static final String PLANNED_END = "plannedEnd";

	public static final String WORKRECORD_USER = "workrecord.user";
	public static final String WORKRECORD_TYPE = "workrecord.type";
	public static final String WORKRECORD_TIMESPENT = "workrecord.timespent";
	public static final String WORKRECORD_COMMENT = "workrecord.comment";
	public static final String TYPE_WORKRECORD = "type.workrecord";
	public static final String WORK_RECORD_TYPES = "work-record-type";
	public static final String PREFIX_WORK_RECORDS = "work.record.";
	public static final String WORKRECORD_URI = "workrecord.uri";
	public static final String COMMENT_URI = "comment.uri";
	public static final String LOCK_WORK_RECORDS = "workrecords.lock";

	public static final String CUSTOM_ATTRIBUTE_REQUIRED = "custom.required";
	public static final String HYPERLINK_TO_REMOVE = "hyperlink.to.be.removed";

	public static final String PREFIX_APPROVALS = "approvals.";
	public static final String APPROVAL_USER = "approval.user";
	public static final String APPROVAL_STATUS = "approval.status";
	public static final String TYPE_APPROVAL = "type.approval";
	public static final String APPROVAL_TO_BE_REMOVED = "approval.toberemoved";
	public static final String APPROVAL_NEW = "approval.new";
	public static final String APPROVAL_UPDATE = "approval.update";

	/**
	 * Each status pairs a lower-case id with a display label. toString returns the label, so use
	 * getId wherever the id value is needed.
	 */
	public enum ApprovalStatus {
		WAITING("waiting", "Waiting"), APPROVED("approved", "Approved"), DISAPPROVED("disapproved", "Disapproved");
		private String id;
		private String label;

		ApprovalStatus(String id, String label) {
			this.id = id;
			this.label = label;
		}

		public String getLabel() {
			return this.label;
		}

		public String getId() {
			return this.id;
		}

		public String toString() {
			return this.getLabel();
		}

		/**
		 * Matches the id exactly and is case-sensitive. Returns null for a null or unknown id, and
		 * also for a label such as "Approved".
		 */
		public static ApprovalStatus fromId(String id) {
			for (ApprovalStatus status : values()) {
				if (status.getId().equals(id)) {
					return status;
				}
			}
			return null;
		}
	}

	private PolarionAttribute() {
		// prevents instantiation
	}
}
