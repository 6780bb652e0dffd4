/*
 * Rich HTML attribute editor for Polarion tasks that passes both constructor forms straight to the
 * superclass. Its only change is the toolbar: a separator, then the image insertion action bound
 * to this editor's rich text widget and task page.
 */
package com.selvovo.internal.polarion.ui.tasktop;

import com.selvovo.commons.tasks.ui.editors.TasktopRichHtmlAttributeEditor;
import com.selvovo.org.eclipse.epf.richtext.IRichTextToolBar;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPage;
import org.eclipse.ui.IEditorSite;

public class PolarionRichHtmlAttributeEditor extends TasktopRichHtmlAttributeEditor {

	public PolarionRichHtmlAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute, IEditorSite iEditorSite,
			AbstractTaskEditorPage taskFormPage) {
		super(manager, taskAttribute, iEditorSite, taskFormPage);
	}

	public PolarionRichHtmlAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute, IEditorSite iEditorSite,
			AbstractTaskEditorPage taskFormPage, boolean supportsExtendedOperations,
			IHTMLAttributeCleaner htmlCleaner) {
		super(manager, taskAttribute, iEditorSite, taskFormPage, supportsExtendedOperations, htmlCleaner);
	}

	/**
	 * Does not call the superclass method, so these two entries are the only toolbar items this
	 * class contributes.
	 */
	@Override
	public void addActions(IRichTextToolBar toolBar) {
		toolBar.addSeparator();
		toolBar.addAction(new PolarionAddImageAction(getEditor(), getTaskFormPage()));
	}
}
