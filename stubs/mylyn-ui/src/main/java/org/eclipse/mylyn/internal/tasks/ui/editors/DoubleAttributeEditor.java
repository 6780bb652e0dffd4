/*
 * Stand-in of Mylyn's DoubleAttributeEditor (org.eclipse.mylyn.internal.tasks.ui.editors): only the members
 * the connectors call.
 */
package org.eclipse.mylyn.internal.tasks.ui.editors;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Edits a number with a fraction; only text that reads as a number (or is empty) is written back.
 */
public class DoubleAttributeEditor extends TextAttributeEditor {

	public DoubleAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		super.createControl(parent, toolkit);
		getText().addVerifyListener(e -> {
			String newText = getText().getText().substring(0, e.start) + e.text
					+ getText().getText().substring(e.end);
			e.doit = newText.matches("-?\\d*([.,]\\d*)?"); //$NON-NLS-1$
		});
	}

	@Override
	public void setValue(String value) {
		super.setValue(value.replace(',', '.'));
	}

}
