/*
 * Registers the RTC editor page for tasks of this connector and for new tasks of it that are not
 * yet submitted. The page is titled "RTC" and uses the repository icon. Because it names the
 * Planning page as conflicting, that page is not shown for these tasks.
 */
package com.selvovo.internal.ibm.rtc.sdk.ui;

import org.eclipse.mylyn.commons.ui.CommonImages;
import org.eclipse.mylyn.tasks.ui.TasksUiImages;
import org.eclipse.mylyn.tasks.ui.TasksUiUtil;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPageFactory;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditor;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditorInput;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.forms.editor.IFormPage;

public class RtcTaskEditorPageFactory extends AbstractTaskEditorPageFactory {

	public boolean canCreatePageFor(TaskEditorInput input) {
		if (input.getTask().getConnectorKind().equals("com.selvovo.ibm.rtc.sdk")
				|| TasksUiUtil.isOutgoingNewTask(input.getTask(), "com.selvovo.ibm.rtc.sdk")) {
			return true;
		}

		return false;
	}

	public IFormPage createPage(TaskEditor parentEditor) {
		return new RtcSdkTaskEditorPage(parentEditor);
	}

	public Image getPageImage() {
		return CommonImages.getImage(TasksUiImages.REPOSITORY_SMALL);
	}

	public String getPageText() {
		return "RTC";
	}

	public String[] getConflictingIds(TaskEditorInput input) {
		return new String[] { "org.eclipse.mylyn.tasks.ui.pageFactory.Planning" };
	}

	@Override
	public int getPriority() {
		// Priority value the task editor uses to order this factory's page among other factories'
		// pages.
		return 30;
	}
}
