/*
 * Contributes the Polarion editor page for Polarion tasks, including new tasks not yet submitted,
 * with its own icon, tab label and priority. It lists the standard planning page as conflicting,
 * so the two are not offered together for the same task.
 */
package com.selvovo.internal.polarion.ui;

import com.selvovo.internal.polarion.ui.editor.PolarionTaskEditorPage;

import org.eclipse.mylyn.tasks.ui.TasksUiUtil;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPageFactory;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditor;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditorInput;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.forms.editor.IFormPage;

/**
 * @see {@link AbstractTaskEditorPageFactory}
 */
public class PolarionPageFactory extends AbstractTaskEditorPageFactory {

	@Override
	public boolean canCreatePageFor(TaskEditorInput input) {
		// Both checks are needed: a new unsubmitted task is a local task whose own connector kind
		// differs, so isOutgoingNewTask covers it.
		if (!input.getTask().getConnectorKind().equals("com.selvovo.polarion")
				&& !TasksUiUtil.isOutgoingNewTask(input.getTask(), "com.selvovo.polarion")) {
			return false;
		}
		return true;
	}

	@Override
	public IFormPage createPage(TaskEditor parentEditor) {
		return new PolarionTaskEditorPage(parentEditor);
	}

	@Override
	public Image getPageImage() {
		return PolarionImages.getImage(PolarionImages.ICON_POLARION_16);
	}

	@Override
	public int getPriority() {
		return 30;
	}

	@Override
	public String getPageText() {
		return "Polarion";
	}

	/**
	 * This page replaces the planning page.
	 */
	@Override
	public String[] getConflictingIds(TaskEditorInput input) {
		return new String[] { "org.eclipse.mylyn.tasks.ui.pageFactory.Planning" };
	}

}
