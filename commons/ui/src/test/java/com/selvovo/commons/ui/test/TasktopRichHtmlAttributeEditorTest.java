/*
 * Tests the HTML attribute editor on the fixture's description. The description part must show the
 * stored HTML and write text changes back as changed attributes. A tool bar action must edit the
 * source while the cleaner shapes only what is stored. Plain text must be encoded for display only
 * when the editor is told that is safe.
 */
package com.selvovo.commons.ui.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPage;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.selvovo.commons.tasks.ui.editors.TasktopRichHtmlAttributeEditor;
import com.selvovo.commons.tasks.ui.parts.TasktopRichHtmlDescriptionPart;

class TasktopRichHtmlAttributeEditorTest {

	private final TaskEditorFixture fixture = new TaskEditorFixture();

	@AfterEach
	void dispose() {
		fixture.dispose();
	}

	@Test
	void descriptionPartWritesEditsBackThroughTheModel() throws Exception {
		// The value is set before open, so the page loads it from the saved working copy.
		fixture.taskData.getRoot().getAttribute(TaskAttribute.DESCRIPTION).setValue("<p>old</p>"); //$NON-NLS-1$
		AbstractTaskEditorPage page = fixture.open();
		TasktopRichHtmlDescriptionPart part = new TasktopRichHtmlDescriptionPart(page.getEditorSite(), page,
				TaskAttribute.DESCRIPTION);
		// initialize precedes createControl, since the part reads its task data and model from the
		// page.
		part.initialize(page);
		part.createControl(fixture.shell, page.getManagedForm().getToolkit());
		TasktopRichHtmlAttributeEditor editor = part.getEditor();
		assertEquals("<p>old</p>", editor.getEditor().getText()); //$NON-NLS-1$

		// Changing the editor's text is enough for the attribute to follow, as the assertions
		// below show.
		editor.getEditor().setText("<p>new</p>"); //$NON-NLS-1$
		TaskAttribute description = fixture.attribute(TaskAttribute.DESCRIPTION);
		assertEquals("<p>new</p>", description.getValue()); //$NON-NLS-1$
		assertTrue(page.getModel().getChangedAttributes().contains(description));
	}

	@Test
	void toolBarActionWrapsTheSelectionAndTheCleanerCleansWhatIsStored() throws Exception {
		fixture.taskData.getRoot().getAttribute(TaskAttribute.DESCRIPTION).setValue("a word"); //$NON-NLS-1$
		AbstractTaskEditorPage page = fixture.open();
		TaskAttribute description = fixture.attribute(TaskAttribute.DESCRIPTION);
		// Built with encoding off and a cleaner that turns b elements into strong, so that the
		// shown and stored values can be told apart.
		TasktopRichHtmlAttributeEditor editor = new TasktopRichHtmlAttributeEditor(page.getModel(), description,
				page.getEditorSite(), page, false, html -> html.replace("<b>", "<strong>").replace("</b>", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"</strong>")); //$NON-NLS-1$
		editor.createControl(fixture.shell, new FormToolkit(fixture.shell.getDisplay()));
		((org.eclipse.swt.custom.StyledText) editor.getEditor().getControl()).setSelection(2, 6);

		// The first item of the editor's tool bar is expected to be the bold action.
		ToolItem bold = findToolBar(editor).getItem(0);
		// Firing Selection on the tool item runs its action without user input; the selected
		// "word" (offsets 2 to 6 of "a word") gets wrapped.
		bold.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());

		// The editor keeps the raw <b> source, while the attribute gets the cleaner's output.
		assertEquals("a <b>word</b>", editor.getEditor().getText()); //$NON-NLS-1$
		assertEquals("a <strong>word</strong>", description.getValue()); //$NON-NLS-1$
	}

	@Test
	void plainTextIsShownEncodedOnlyWhenSafe() throws Exception {
		fixture.taskData.getRoot().getAttribute(TaskAttribute.DESCRIPTION).setValue("a & b\nc"); //$NON-NLS-1$
		AbstractTaskEditorPage page = fixture.open();
		TaskDataModel model = page.getModel();
		TaskAttribute description = fixture.attribute(TaskAttribute.DESCRIPTION);
		IEditorSite site = page.getEditorSite();
		FormToolkit toolkit = new FormToolkit(fixture.shell.getDisplay());

		// Both editors share the model and the attribute, and only this one may encode existing
		// HTML.
		TasktopRichHtmlAttributeEditor safe = new TasktopRichHtmlAttributeEditor(model, description, site, page,
				true, null);
		safe.createControl(fixture.shell, toolkit);
		// The four-argument constructor gives the unencoded view, as the assertion below shows.
		TasktopRichHtmlAttributeEditor unsafe = new TasktopRichHtmlAttributeEditor(model, description, site, page);
		unsafe.createControl(fixture.shell, toolkit);

		// Encoding escapes & as &amp; and puts <br/> before each line break, while the stored
		// value stays as it was.
		assertEquals("a &amp; b<br/>\nc", safe.getEditor().getText()); //$NON-NLS-1$
		assertEquals("a & b\nc", unsafe.getEditor().getText()); //$NON-NLS-1$
		assertEquals("a & b\nc", description.getValue()); //$NON-NLS-1$
	}

	/**
	 * Assumes the editor's control is a composite whose first child is the tool bar.
	 */
	private static ToolBar findToolBar(TasktopRichHtmlAttributeEditor editor) {
		return (ToolBar) ((org.eclipse.swt.widgets.Composite) editor.getControl()).getChildren()[0];
	}

}
