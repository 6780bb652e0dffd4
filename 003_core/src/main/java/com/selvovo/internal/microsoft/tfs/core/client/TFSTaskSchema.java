/*
 * Defines the attribute schema for TFS tasks as one shared instance. It declares TFS-specific
 * fields and copies of Mylyn's default fields, and it can create attributes on demand from work
 * item field definitions. TFSTaskDataUtil uses getDefault for both.
 */
package com.selvovo.internal.microsoft.tfs.core.client;

import com.selvovo.commons.tasks.core.TasktopTaskSchema;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.WorkItemField;

import org.eclipse.mylyn.tasks.core.data.DefaultTaskSchema;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

/**
 * Task schema for TFS. Many Mylyn-defined default attributes are fine for our purposes, so we re-use them.
 * Further custom attributes can be defined in this class.
 */
public class TFSTaskSchema extends TasktopTaskSchema {

	/**
	 * getDefault returns this single instance; its field initializers run once, when the instance
	 * is constructed.
	 */
	private static final TFSTaskSchema instance = new TFSTaskSchema();

	public static TFSTaskSchema getDefault() {
		return instance;
	}

	/** Attribute for the work item kind */
	public final Field TFS_TASK_KIND = createField("task.common.kind", Messages.TFSTaskSchema_kind,
			TaskAttribute.TYPE_SINGLE_SELECT);
	public final Field TEAM_PROJECT = createField("task.tfs.team.project", Messages.TFSTaskSchema_Team_Project, //$NON-NLS-1$
			TaskAttribute.TYPE_SHORT_TEXT, Flag.ATTRIBUTE, Flag.READ_ONLY);

	/** Label to show for the product */
	public final String TFS_PRODUCT_LABEL = Messages.TFSTaskSchema_Team_Project;
	/**
	 * Read-only revision that detectMidairCollision compares with the server's System.Rev.
	 */
	public final Field REVISION = createField("task.tfs.revision.id", Messages.TFSTaskSchema_Revision, //$NON-NLS-1$
			TaskAttribute.TYPE_INTEGER, Flag.READ_ONLY);

	/**
	 * Two parent fields share one label: the summary form is read-only, and the composite id form
	 * is editable.
	 */
	public final Field PARENT_TASK_ID = createField("task.tfs.parent.task.id.summary", // NON-NLS-1$
			Messages.TFSTaskSchema_parent, TaskAttribute.TYPE_TASK_DEPENDENCY, Flag.READ_ONLY);
	public final Field PARENT_TASK_COMPOSITE_ID = createField("task.tfs.parent.task.id", // NON-NLS-1$
			Messages.TFSTaskSchema_parent, TaskAttribute.TYPE_TASK_DEPENDENCY);
	public final Field PARENT_TASKS = createField("task.tfs.sub.tasks", Messages.TFSTaskSchema_parent_tasks, //$NON-NLS-1$
			TaskAttribute.TYPE_SHORT_TEXT);

	/**
	 * Each inherited field takes its key and type from Mylyn's DefaultTaskSchema, so the standard
	 * Mylyn attribute ids still apply.
	 */
	public final Field TASK_URL = inheritFrom(DefaultTaskSchema.getInstance().TASK_URL).create();
	public final Field TASK_KEY = inheritFrom(DefaultTaskSchema.getInstance().TASK_KEY).create();
	public final Field SUMMARY = inheritFrom(DefaultTaskSchema.getInstance().SUMMARY).create();
	public final Field USER_REPORTER = inheritFrom(DefaultTaskSchema.getInstance().USER_REPORTER).create();
	public final Field DATE_CREATION = inheritFrom(DefaultTaskSchema.getInstance().DATE_CREATION).create();
	public final Field USER_ASSIGNED = inheritFrom(DefaultTaskSchema.getInstance().USER_ASSIGNED).create();
	public final Field DATE_MODIFICATION = inheritFrom(DefaultTaskSchema.getInstance().DATE_MODIFICATION).create();
	public final Field STATUS = inheritFrom(DefaultTaskSchema.getInstance().STATUS).create();
	public final Field DATE_COMPLETION = inheritFrom(DefaultTaskSchema.getInstance().DATE_COMPLETION).create();
	public final Field NEW_COMMENT = inheritFrom(DefaultTaskSchema.getInstance().NEW_COMMENT).create();

	public TFSTaskSchema() {
	}

	/**
	 * Each call builds a new field from the work item field's label and attribute type under the
	 * given Mylyn key, then adds it as an attribute on the task data's root.
	 */
	public TaskAttribute createAttribute(String mylynKey, WorkItemField field, TaskData data, Flag... flags) {
		return createField(mylynKey, field.getLabel(), field.getAttributeType(), flags).createAttribute(
				data.getRoot());
	}

	public TaskAttribute createAttribute(String mylynKey, WorkItemField field, TaskData data) {
		// Passes an empty flag array, so the created attribute carries no flags.
		return createAttribute(mylynKey, field, data, new Flag[0]);
	}

	/**
	 * These overrides only delegate; redeclaring them here makes them callable from other classes
	 * in this package.
	 */
	@Override
	protected Field createField(String key, String label, String type) {
		return super.createField(key, label, type);
	}

	@Override
	protected Field createField(String key, String label, String type, Flag... flags) {
		return super.createField(key, label, type, flags);
	}
}
