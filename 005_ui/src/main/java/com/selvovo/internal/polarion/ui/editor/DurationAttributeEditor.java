/*
 * Text editor for a duration attribute that marks invalid input. After the text control is built,
 * it attaches a validation decoration and revalidates the text whenever the model reports a change
 * to this editor's attribute. When the control is disposed, it disposes the decoration and
 * unregisters the listener.
 */
package com.selvovo.internal.polarion.ui.editor;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.mylyn.internal.tasks.ui.editors.TextAttributeEditor;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.core.data.TaskDataModelEvent;
import org.eclipse.mylyn.tasks.core.data.TaskDataModelListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * @see PolarionDurationUtil
 */
public class DurationAttributeEditor extends TextAttributeEditor {

	private ControlDecoration decoration;

	public DurationAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		super.createControl(parent, toolkit);
		decoration = PolarionDurationUtil.createDurationValidatorDecoration(getText());
		final TaskDataModelListener validationListener = new TaskDataModelListener() {

			public void attributeChanged(TaskDataModelEvent event) {
				// The model listener receives changes to every attribute, so only events for this
				// editor's own attribute trigger validation.
				if (event.getTaskAttribute().equals(getTaskAttribute())) {
					PolarionDurationUtil.validateText(DurationAttributeEditor.this.getText().getText(), decoration);
				}
			}
		};
		getModel().addModelListener(validationListener);
		// Cleanup is tied to control disposal because the listener was added to the model, not to
		// the control; without removal it would keep validating a disposed text.
		getControl().addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				decoration.dispose();
				getModel().removeModelListener(validationListener);
			}
		});
	}
}
