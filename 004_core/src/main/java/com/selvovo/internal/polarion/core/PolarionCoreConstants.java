package com.selvovo.internal.polarion.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants shared by the connector. This class has no instances or behaviour of its own.
 */
public class PolarionCoreConstants {

	public static final String FEATURE_ID = "com.selvovo.polarion";
	/**
	 * Same string as FEATURE_ID. The connector kind is what Mylyn sees, and the feature id is what
	 * the licence check uses.
	 */
	public static final String CONNECTOR_KIND = "com.selvovo.polarion";

	public static final String URL_GET_SHOW_WORKITEM = "/workitem?id=";
	public static final String URL_ROOT_ANCHOR = "/#/";

	public static final String REPOSITORY_LAST_SELECTED_PROJECT = "repository.project";
	public static final String REPOSITORY_LAST_SELECTED_TYPE = "repository.type";
	public static final String QUERY_LUCENE_RAW_STRING = "query.lucence.raw.string";
	/**
	 * Appears in the connector label shown to users.
	 */
	public static final String MINIMAL_SUPPORTED_VERSION = "3.4.2";

	/**
	 * Maps type ids to display labels. The map is unmodifiable after static initialization, so put
	 * or remove throws UnsupportedOperationException.
	 */
	public static final Map<String, String> DEFAULT_TYPES;
	static {
		Map<String, String> types = new HashMap<String, String>();
		types.put("change_request", "Change Request");
		types.put("defect", "Defect");
		types.put("requirement", "Requirement");
		types.put("task", "Task");
		types.put("testcase", "Testcase");
		DEFAULT_TYPES = Collections.unmodifiableMap(types);
	}

	public static final String TASK_LAST_UPDATE = "com.selvovo.polarion.task.last.update";

	public static final String QUERY_SEARCH_STRING = "com.selvovo.polarion.search.string";
	public static final String QUERY_SEARCH_COMMENTS = "com.selvovo.polarion.search.comments";
	public static final String QUERY_SEARCH_DESCRIPTION = "com.selvovo.polarion.search.description";
	public static final String QUERY_SEARCH_TITLE = "com.selvovo.polarion.search.title";
	public static final String QUERY_PROJECT = "com.selvovo.polarion.query.project";
	public static final String QUERY_TYPE = "com.selvovo.polarion.query.type";
	public static final String QUERY_STATUS = "com.selvovo.polarion.query.status";
	public static final String QUERY_SEVERITY = "com.selvovo.polarion.query.severity";
	public static final String QUERY_CATEGORY = "com.selvovo.polarion.query.category";
	public static final String QUERY_TIMEPOINT = "com.selvovo.polarion.query.timepoint";
	public static final String QUERY_RESOLUTION = "com.selvovo.polarion.query.resolution";
	public static final String QUERY_COMPLEX = "com.selvovo.polarion.query.complex";

	public static final String LINKED_WORKITEM_ROLE = "role";
	public static final String LINKED_WORKITEM_REVISION = "revision";
	public static final String LINKED_WORKITEM_SUSPECT = "suspect";
	public static final String LINKED_WORKITEM_URI = "linkedWorkitemUri";
	public static final String PREFIX_LINKED_WORKITEM = "linkedWorkitem_";
	public static final String LINKED_WORKITEM_IS_NEW = "linkedWorkitem.isnew";
	public static final String WORKITEM_RELATION_ROLES = "workitem-link-role";
	public static final String LINKED_WORKITEM_TO_BE_REMOVED = "linkedWorkitem.toberemoved";

	/**
	 * Sentinel ids for the "any" and "none" choices, paired with the labels below.
	 */
	public static String ANY_ID = "##ANY##";
	public static final String NONE_ID = "##NONE##";
	public static final String ANY_LABEL = "Any";
	public static final String NONE_LABEL = "None";

	public static final String CLIENT_IDENTIFIER = "VSCONNECTOR";
	/**
	 * Read once at class initialization. Only the presence of the property matters, so even an
	 * empty value makes this true.
	 */
	public static final boolean IGNORE_CLIENT_IDENTIFIER = (System.getProperty("com.selvovo.polarion.ignore.identifier") != null);

	public static final String CHARSET = "UTF-8";
	/**
	 * Server-side exception class names held as strings.
	 */
	public static final String EXCEPTION_AUTH_FAILED = "com.polarion.platform.security.AuthenticationFailedException";
	public static final String EXCEPTION_PERMISSION_DENIED = "com.polarion.platform.security.PermissionDeniedException";
	public static final String EXCEPTION_QUERY_INDEX = "com.polarion.subterra.index.QueryIndexException";
	public static final String EXCEPTION_USER_FRIENDLY = "com.polarion.core.util.exceptions.UserFriendlyRuntimeException";

	/**
	 * Dotted field paths leading from a work item to the nested properties listed here.
	 */
	public static String[] DEFAULT_WORK_ITEM_FIELDS = { "approvals.approval.user.id", "approvals.approval.status",
			"assignee.id", "attachments.attachment.author.id", "attachments.attachment.fileName",
			"attachments.attachment.id", "attachments.attachment.length", "attachments.attachment.title",
			"attachments.attachment.updated", "attachments.attachment.url", "author.id", "author.name",
			"comments.comment.author.id", "comments.comment.author.name", "comments.comment.created",
			"comments.comment.id", "comments.comment.text.content", "comments.comment.uri", "created", "description",
			"dueDate", "hyperlinks.hyperlink.role.id", "hyperlinks.hyperlink.uri", "initialEstimate",
			"linkedWorkItems.LinkedWorkItem.role.id", "linkedWorkItems.linkedworkitem.workItemURI", "plannedEnd",
			"plannedStart", "planningConstraints.planningConstraint.constraint.date",
			"planningConstraints.planningConstraint.constraint.id", "priority.id", "project.id",
			"project.lockWorkRecordsDate", "remainingEstimate", "resolution.id", "resolvedOn",
			"linkedRevisions.revision.author", "linkedRevisions.revision.message", "linkedRevisions.revision.name",
			"severity.id", "status.id", "timePoint.id", "timeSpent", "title", "type.id", "updated",
			"workRecords.workRecord.comment", "workRecords.workRecord.id", "workRecords.workRecord.timeSpent",
			"workRecords.workRecord.type.id", "workRecords.workRecord.uri", "workRecords.workRecord.user.id",
			"workRecords.workRecord.user.name", };
}
