/*
 * Stand-in of Mylyn's TaskEditorPlanningPart (org.eclipse.mylyn.internal.tasks.ui.editors): the private notes
 * of the task.
 */
package org.eclipse.mylyn.internal.tasks.ui.editors;

import org.eclipse.mylyn.internal.tasks.core.AbstractTask;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Edits the task's local notes, which are never sent to the repository.
 */
public class TaskEditorPlanningPart extends AbstractTaskEditorPart {

	public TaskEditorPlanningPart() {
		setPartName("Private"); //$NON-NLS-1$
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		Section section = createSection(parent, toolkit, false);
		Composite composite = toolkit.createComposite(section);
		composite.setLayout(EditorUtil.createSectionClientLayout());
		// This stub edits only the task's notes, unlike Mylyn's planning part, which also has
		// fields for the scheduled date, the due date and the estimate.
		final AbstractTask task = (AbstractTask) getTaskEditorPage().getTask();
		final Text notes = toolkit.createText(composite, task.getNotes() != null ? task.getNotes() : "", //$NON-NLS-1$
				SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 50;
		notes.setLayoutData(data);
		notes.addModifyListener(e -> task.setNotes(notes.getText()));
		section.setClient(composite);
		setSection(toolkit, section);
	}

}
