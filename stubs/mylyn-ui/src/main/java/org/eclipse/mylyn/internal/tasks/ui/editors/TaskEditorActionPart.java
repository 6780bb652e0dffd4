/*
 * Stand-in of Mylyn's TaskEditorActionPart (org.eclipse.mylyn.internal.tasks.ui.editors): the task's
 * operations and the Submit button.
 */
package org.eclipse.mylyn.internal.tasks.ui.editors;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskOperation;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Radio buttons for the operations the repository offers; the chosen one is written to the operation
 * attribute. The Submit button posts the task.
 */
public class TaskEditorActionPart extends AbstractTaskEditorPart {

	public TaskEditorActionPart() {
		setPartName("Actions"); //$NON-NLS-1$
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		Section section = createSection(parent, toolkit, true);
		Composite composite = toolkit.createComposite(section);
		composite.setLayout(new GridLayout(1, false));
		final TaskAttributeMapper mapper = getTaskData().getAttributeMapper();
		final TaskAttribute operationAttribute = getTaskData().getRoot().getMappedAttribute(TaskAttribute.OPERATION);
		if (operationAttribute != null) {
			TaskOperation selected = mapper.getTaskOperation(operationAttribute);
			for (final TaskOperation operation : mapper.getTaskOperations(operationAttribute)) {
				final Button button = toolkit.createButton(composite, operation.getLabel(), SWT.RADIO);
				button.setSelection(selected != null && selected.getOperationId().equals(operation.getOperationId()));
				button.addListener(SWT.Selection, e -> {
					if (button.getSelection()) {
						mapper.setTaskOperation(operationAttribute, operation);
						getModel().attributeChanged(operationAttribute);
					}
				});
			}
		}
		if (getTaskEditorPage().needsSubmitButton()) {
			Button submit = toolkit.createButton(composite, "Submit", SWT.PUSH); //$NON-NLS-1$
			submit.addListener(SWT.Selection, e -> getTaskEditorPage().doSubmit());
		}
		section.setClient(composite);
		setSection(toolkit, section);
	}

}
