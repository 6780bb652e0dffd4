/*
 * Adds the repository's own fields on top of the inherited schema. Each field is built by
 * createField from a key, a label, a type string and optional flags. Project, type, planning
 * constraint and planned start and end are attributes marked read-only. Priority, description,
 * link containers and workflow action are created without flags. The attribute mapper renames
 * "dueDate" and "task_relations" to the keys of DUE_DATE and LINKED_WORKITEMS.
 */
package com.selvovo.internal.polarion.core;

import com.selvovo.internal.polarion.core.tasktop.DefaultTaskSchema;
import com.selvovo.internal.polarion.core.tasktop.TasktopTaskSchema;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;

/**
 * The {@link DefaultTaskSchema} for Polarion.
 * 
 */
public class PolarionTaskSchema extends TasktopTaskSchema {

	public static final Field PROJECT = createField("project", "Project", "singleSelect", Flag.ATTRIBUTE,
			Flag.READ_ONLY);
	public static final Field TYPE = createField(TaskAttribute.TASK_KIND, "Type", "singleSelect", Flag.ATTRIBUTE,
			Flag.READ_ONLY);

	public static final Field DUE_DATE = createField(TaskAttribute.DATE_DUE, "Due date", "date", Flag.ATTRIBUTE);

	public static final Field TIME_POINT = createField("timePoint", "Time Point", "singleSelect", Flag.ATTRIBUTE);

	/**
	 * Unlike due date and time point, priority is created without Flag.ATTRIBUTE, although it is
	 * also a single-select field.
	 */
	public static final Field PRIORITY = createField(TaskAttribute.PRIORITY, "Priority", "singleSelect");
	/**
	 * Reuses the standard description key but declares the "html" type.
	 */
	public static final Field RICH_DESCRIPTION = createField(TaskAttribute.DESCRIPTION, "Description", "html");
	/**
	 * Both link fields are containers, and they are kept apart by their keys
	 * "backlinked.workitems" and "linked.workitems".
	 */
	public static final Field BACKLINKED_WORKITEMS = createField("backlinked.workitems", "Backlinked Workitems",
			"container");
	public static final Field LINKED_WORKITEMS = createField("linked.workitems", "Linked Workitems", "container");

	public static final Field PLANNING_CONSTRAINTS = createField("planningConstraint", "Planning Constraint",
			"container", Flag.ATTRIBUTE, Flag.READ_ONLY);

	public static final Field WORKFLOW_ACTION = createField(TaskAttribute.OPERATION, "Workflow Action", "operation");

	/**
	 * The three effort fields share the "type.duration" type and stay editable.
	 */
	public static final Field INITIAL_ESTIMATE = createField("initialEstimate", "Initial Estimate", "type.duration",
			Flag.ATTRIBUTE);
	public static final Field REMAINING_ESTIMATE = createField("remainingEstimate", "Remaining Estimate",
			"type.duration", Flag.ATTRIBUTE);
	public static final Field TIME_SPENT = createField("timeSpent", "Time Spent", "type.duration", Flag.ATTRIBUTE);

	public static final Field PLANNED_START = createField("plannedStart", "Planned start", "date", Flag.ATTRIBUTE,
			Flag.READ_ONLY);

	public static final Field PLANNED_END = createField("plannedEnd", "Planned end", "date", Flag.ATTRIBUTE,
			Flag.READ_ONLY);
}
