/*
 * Shows one task attribute, looked up by its mapped id, in an HTML editor inside a task editor
 * section. The constructor records the site, page and attribute id. createControl builds the
 * section and asks the overridable factory method for the editor, then lays it out. getEditor
 * exposes that editor, so it stays null until createControl has run.
 */
package com.selvovo.commons.tasks.ui.parts;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPage;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

import com.selvovo.commons.tasks.ui.editors.TasktopRichHtmlAttributeEditor;

/**
 * The "Description" section of a task editor page, edited as HTML.
 */
public class TasktopRichHtmlDescriptionPart extends AbstractTaskEditorPart {

	private final IEditorSite site;

	private final AbstractTaskEditorPage page;

	private final String attributeId;

	private TasktopRichHtmlAttributeEditor editor;

	public TasktopRichHtmlDescriptionPart(IEditorSite site, AbstractTaskEditorPage page, String attributeId) {
		this.site = site;
		this.page = page;
		this.attributeId = attributeId;
		setPartName(Messages.TasktopRichHtmlDescriptionPart_Description);
	}

	/**
	 * Creates the editor of the description; subclasses return their own kind of editor.
	 */
	protected TasktopRichHtmlAttributeEditor createRichHtmlAttributeEditor(TaskDataModel model,
			TaskAttribute attribute, IEditorSite site, AbstractTaskEditorPage page,
			boolean isSafeToEncodeExistingHtml, TasktopRichHtmlAttributeEditor.IHTMLAttributeCleaner htmlCleaner) {
		return new TasktopRichHtmlAttributeEditor(model, attribute, site, page, isSafeToEncodeExistingHtml,
				htmlCleaner);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		Section section = createSection(parent, toolkit, true);
		Composite composite = toolkit.createComposite(section);
		composite.setLayout(new GridLayout(1, false));
		// getMappedAttribute resolves attributeId through the task data's attribute mapper. When
		// the task has no such attribute, editor stays null and the section is still built, only
		// empty.
		TaskAttribute attribute = getTaskData().getRoot().getMappedAttribute(attributeId);
		if (attribute != null) {
			// Passes true so that existing plain text may be shown encoded as HTML, and null so
			// that no cleaner is given; subclasses can change the editor but not these arguments.
			editor = createRichHtmlAttributeEditor(getModel(), attribute, site, page, true, null);
			editor.createControl(composite, toolkit);
			// The editor fills the section and grows with it; the hints of 300 by 150 pixels set
			// the size the layout asks for before any growth.
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
			data.heightHint = 150;
			data.widthHint = 300;
			editor.getControl().setLayoutData(data);
			// Registers the editor with the page's attribute editor toolkit, which needs the part
			// to have been initialized with its page beforehand.
			getTaskEditorPage().getAttributeEditorToolkit().adapt(editor);
		}
		// The composite becomes the section's client in both branches, so a task without the
		// attribute still gets an empty section.
		section.setClient(composite);
		setSection(toolkit, section);
	}

	/**
	 * @return the description's editor; null before the control is created or when the task has no
	 *         description
	 */
	public TasktopRichHtmlAttributeEditor getEditor() {
		return editor;
	}

}
