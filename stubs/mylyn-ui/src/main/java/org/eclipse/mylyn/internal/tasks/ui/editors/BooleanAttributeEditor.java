/*
 * Stand-in of Mylyn's BooleanAttributeEditor (org.eclipse.mylyn.internal.tasks.ui.editors).
 */
package org.eclipse.mylyn.internal.tasks.ui.editors;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Edits a yes/no attribute with a check box.
 */
public class BooleanAttributeEditor extends AbstractAttributeEditor {

	private Button button;

	public BooleanAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		button = toolkit.createButton(parent, "", SWT.CHECK); //$NON-NLS-1$
		button.setEnabled(!isReadOnly());
		button.setSelection(getAttributeMapper().getBooleanValue(getTaskAttribute()));
		button.addListener(SWT.Selection, e -> {
			getAttributeMapper().setBooleanValue(getTaskAttribute(), button.getSelection());
			attributeChanged();
		});
		setControl(button);
	}

}
