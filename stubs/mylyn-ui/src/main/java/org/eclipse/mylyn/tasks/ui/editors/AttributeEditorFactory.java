/*
 * Stand-in of Mylyn's AttributeEditorFactory (org.eclipse.mylyn.tasks.ui.editors): only the members the
 * connectors call or override.
 */
package org.eclipse.mylyn.tasks.ui.editors;

import org.eclipse.mylyn.internal.tasks.ui.editors.BooleanAttributeEditor;
import org.eclipse.mylyn.internal.tasks.ui.editors.DateAttributeEditor;
import org.eclipse.mylyn.internal.tasks.ui.editors.DoubleAttributeEditor;
import org.eclipse.mylyn.internal.tasks.ui.editors.MultiSelectionAttributeEditor;
import org.eclipse.mylyn.internal.tasks.ui.editors.SingleSelectionAttributeEditor;
import org.eclipse.mylyn.internal.tasks.ui.editors.TextAttributeEditor;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Creates the attribute editor for an attribute type.
 */
public class AttributeEditorFactory {

	private final TaskDataModel model;

	private final TaskRepository taskRepository;

	private final IServiceLocator serviceLocator;

	public AttributeEditorFactory(TaskDataModel model, TaskRepository taskRepository, IServiceLocator serviceLocator) {
		this.model = model;
		this.taskRepository = taskRepository;
		this.serviceLocator = serviceLocator;
	}

	/**
	 * Returns a new editor for the attribute.
	 * 
	 * @throws IllegalArgumentException
	 *             when there is no editor for the type
	 */
	public AbstractAttributeEditor createEditor(String type, TaskAttribute taskAttribute) {
		if (TaskAttribute.TYPE_BOOLEAN.equals(type)) {
			return new BooleanAttributeEditor(model, taskAttribute);
		} else if (TaskAttribute.TYPE_DATE.equals(type) || TaskAttribute.TYPE_DATETIME.equals(type)) {
			return new DateAttributeEditor(model, taskAttribute);
		} else if (TaskAttribute.TYPE_DOUBLE.equals(type)) {
			return new DoubleAttributeEditor(model, taskAttribute);
		} else if (TaskAttribute.TYPE_SINGLE_SELECT.equals(type)) {
			return new SingleSelectionAttributeEditor(model, taskAttribute);
		} else if (TaskAttribute.TYPE_MULTI_SELECT.equals(type)) {
			return new MultiSelectionAttributeEditor(model, taskAttribute);
		} else if (TaskAttribute.TYPE_SHORT_TEXT.equals(type) || TaskAttribute.TYPE_LONG_TEXT.equals(type)
				|| TaskAttribute.TYPE_SHORT_RICH_TEXT.equals(type) || TaskAttribute.TYPE_LONG_RICH_TEXT.equals(type)
				|| TaskAttribute.TYPE_PERSON.equals(type) || TaskAttribute.TYPE_URL.equals(type)
				|| TaskAttribute.TYPE_INTEGER.equals(type) || TaskAttribute.TYPE_LONG.equals(type)
				|| TaskAttribute.TYPE_TASK_DEPENDENCY.equals(type)) {
			// Person, URL, long and rich text, integer, long and dependency attributes all get the
			// plain text editor in this stub, while Mylyn's factory gives most of these types
			// their own editors.
			return new TextAttributeEditor(model, taskAttribute);
		}
		throw new IllegalArgumentException("Unsupported editor type: \"" + type + "\""); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
