/*
 * Defines the string keys of the Mylyn task attributes that the connector uses for TFS work item
 * data and for the child attributes of each association. Only constants are kept, and the private
 * constructor prevents instances.
 */
package com.selvovo.internal.microsoft.tfs.core.client;

public class TFSTaskAttribute {

	private TFSTaskAttribute() {
	}

	public static final String AREA_PATH = "task.tfs.area.path";
	public static final String ITERATION_PATH = "task.tfs.iteration.path";
	public static final String BLOCKED = "task.tfs.blocked";
	public static final String ACTIVITY = "task.tfs.activity";
	public static final String BUSINESS_VALUE = "task.tfs.business.value";
	public static final String ACCEPTANCE_CRITERIA = "task.tfs.acceptance.criteria";
	public static final String RESOLUTION_RICH_HTML = "task.tfs.resolution";
	public static final String FOUND_IN_BUILD = "task.tfs.found.in.build";
	public static final String INTEGRATED_IN_BUILD = "task.tfs.integrated.in.build";
	public static final String SYSTEM_INFO = "task.tfs.system.info";
	public static final String DESCRIPTION_RICH_HTML = "task.tfs.description.rich.html";
	public static final String HISTORY = "task.tfs.history";
	public static final String PRIORITY = "task.tfs.priority";
	public static final String TEAM_PROJECT = "task.tfs.team.project";
	public static final String DESCRIPTION_REF_NAME = "task.tfs.description.refname";
	/**
	 * Unlike the other keys, this value has no "task.tfs." prefix and has the dotted form of a TFS
	 * field reference name.
	 */
	public static final String OPERATION = "System.State";
	public static final String REVISION_ID = "task.tfs.revision.id";
	/**
	 * This key is a prefix of PARENT_TASK_ID's value, yet they are separate attributes, so lookups
	 * must match the whole key.
	 */
	public static final String PARENT_TASK_COMPOSITE_ID = "task.tfs.parent.task.id";
	public static final String PARENT_TASK_ID = "task.tfs.parent.task.id.summary";
	public static final String PARENT_TASKS = "task.tfs.sub.tasks";

	/**
	 * Ends with a hyphen, while the ASSOCIATION_* keys below continue with a dot, so none of them
	 * starts with this prefix.
	 */
	public static final String PREFIX_ASSOCIATION = "task.tfs.association-";
	/**
	 * The seven keys from here down are the child attributes that TFSCustomAssociation.applyTo
	 * writes under one association attribute. createFromAttribute reads them back through
	 * TFSTaskRelationUtil.
	 */
	public static final String ASSOCIATION_URI = "task.tfs.association.uri";
	public static final String ASSOCIATION_TYPE = "task.tfs.association.type";
	public static final String ASSOCIATION_ID = "task.tfs.association.id";
	public static final String ASSOCIATION_NAME = "task.tfs.association.name";
	public static final String ASSOCIATION_TO_BE_DELETED = "task.tfs.association.to-be-deleted";
	public static final String ASSOCIATION_NEW = "task.tfs.association.new";
	public static final String ASSOCIATION_RELATION_STRING = "task.tfs.association.relation.string";

}
