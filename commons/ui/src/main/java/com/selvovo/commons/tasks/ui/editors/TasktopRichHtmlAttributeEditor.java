package com.selvovo.commons.tasks.ui.editors;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPage;
import org.eclipse.mylyn.tasks.ui.editors.LayoutHint;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.forms.widgets.FormToolkit;

import com.selvovo.org.eclipse.epf.richtext.IRichText;
import com.selvovo.org.eclipse.epf.richtext.IRichTextToolBar;
import com.selvovo.org.eclipse.epf.richtext.RichText;
import com.selvovo.org.eclipse.epf.richtext.RichTextResources;
import com.selvovo.org.eclipse.epf.richtext.RichTextToolBar;
import com.selvovo.org.eclipse.epf.richtext.actions.TagAction;

/**
 * Edits an HTML-valued task attribute in a rich text editor with a tool bar. Every change is written back to
 * the attribute (through the cleaner, if there is one) and reported to the model.
 */
public class TasktopRichHtmlAttributeEditor extends AbstractAttributeEditor {

	/**
	 * Cleans the HTML of the editor before it is stored in the attribute.
	 */
	public interface IHTMLAttributeCleaner {

		/**
		 * @param html
		 *            the HTML of the editor
		 * @return the HTML to store
		 */
		String cleanHtml(String html);

	}

	private final IEditorSite site;

	private final AbstractTaskEditorPage taskFormPage;

	private final boolean isSafeToEncodeExistingHtml;

	private final IHTMLAttributeCleaner htmlCleaner;

	private IRichText editor;

	public TasktopRichHtmlAttributeEditor(TaskDataModel model, TaskAttribute attribute, IEditorSite site,
			AbstractTaskEditorPage taskFormPage) {
		this(model, attribute, site, taskFormPage, false, null);
	}

	/**
	 * @param isSafeToEncodeExistingHtml
	 *            whether a value without markup may be shown as HTML-encoded text, so that plain text keeps its
	 *            line breaks and special characters
	 * @param htmlCleaner
	 *            cleans the HTML before it is stored; may be null
	 */
	public TasktopRichHtmlAttributeEditor(TaskDataModel model, TaskAttribute attribute, IEditorSite site,
			AbstractTaskEditorPage taskFormPage, boolean isSafeToEncodeExistingHtml, IHTMLAttributeCleaner htmlCleaner) {
		super(model, attribute);
		this.site = site;
		this.taskFormPage = taskFormPage;
		this.isSafeToEncodeExistingHtml = isSafeToEncodeExistingHtml;
		this.htmlCleaner = htmlCleaner;
		setLayoutHint(new LayoutHint(LayoutHint.RowSpan.MULTIPLE, LayoutHint.ColumnSpan.MULTIPLE));
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		Composite composite = toolkit.createComposite(parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		RichTextToolBar toolBar = new RichTextToolBar(composite);
		toolkit.adapt(toolBar.getToolBar());
		RichText richText = new RichText(composite, SWT.BORDER);
		editor = richText;
		richText.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		richText.setText(getInitialHtml());
		richText.setEditable(!isReadOnly());
		richText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				String html = editor.getText();
				getAttributeMapper().setValue(getTaskAttribute(),
						htmlCleaner != null ? htmlCleaner.cleanHtml(html) : html);
				attributeChanged();
			}
		});
		addActions(toolBar);
		setControl(composite);
	}

	private String getInitialHtml() {
		String value = getAttributeMapper().getValue(getTaskAttribute());
		if (isSafeToEncodeExistingHtml && value.indexOf('<') < 0) {
			return StringEscapeUtils.escapeHtml(value).replace("\n", "<br/>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return value;
	}

	/**
	 * Fills the tool bar; by default with bold, italic and underline.
	 * 
	 * @param toolBar
	 *            the editor's tool bar
	 */
	public void addActions(IRichTextToolBar toolBar) {
		toolBar.addAction(new TagAction(editor, "b", RichTextResources.boldAction_text, //$NON-NLS-1$
				RichTextResources.boldAction_toolTipText));
		toolBar.addAction(new TagAction(editor, "i", RichTextResources.italicAction_text, //$NON-NLS-1$
				RichTextResources.italicAction_toolTipText));
		toolBar.addAction(new TagAction(editor, "u", RichTextResources.underlineAction_text, //$NON-NLS-1$
				RichTextResources.underlineAction_toolTipText));
	}

	/**
	 * @return the rich text editor; null before the control is created
	 */
	public IRichText getEditor() {
		return editor;
	}

	public AbstractTaskEditorPage getTaskFormPage() {
		return taskFormPage;
	}

	public IEditorSite getSite() {
		return site;
	}

	@Override
	public void refresh() {
		if (editor != null && !editor.getControl().isDisposed()) {
			String value = getAttributeMapper().getValue(getTaskAttribute());
			if (!value.equals(editor.getText())) {
				editor.setText(value);
			}
		}
	}

}
