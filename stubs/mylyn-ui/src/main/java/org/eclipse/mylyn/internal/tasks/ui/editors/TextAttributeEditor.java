/*
 * Stand-in of Mylyn's TextAttributeEditor (org.eclipse.mylyn.internal.tasks.ui.editors): only the members the
 * connectors call or override.
 */
package org.eclipse.mylyn.internal.tasks.ui.editors;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.mylyn.tasks.ui.editors.LayoutHint;
import org.eclipse.mylyn.tasks.ui.editors.LayoutHint.ColumnSpan;
import org.eclipse.mylyn.tasks.ui.editors.LayoutHint.RowSpan;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Edits an attribute's value as text: one line, or several for long text types.
 */
public class TextAttributeEditor extends AbstractAttributeEditor {

	private Text text;

	public TextAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
		if (isMultiLine()) {
			setLayoutHint(new LayoutHint(RowSpan.MULTIPLE, ColumnSpan.MULTIPLE));
		} else {
			setLayoutHint(new LayoutHint(RowSpan.SINGLE, ColumnSpan.SINGLE));
		}
	}

	private boolean isMultiLine() {
		String type = getTaskAttribute().getMetaData().getType();
		return TaskAttribute.TYPE_LONG_TEXT.equals(type) || TaskAttribute.TYPE_LONG_RICH_TEXT.equals(type);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		int style = isMultiLine() ? SWT.MULTI | SWT.WRAP | SWT.V_SCROLL : SWT.SINGLE;
		if (isReadOnly()) {
			style |= SWT.READ_ONLY;
		}
		text = toolkit.createText(parent, getValue(), style | SWT.FLAT);
		text.setFont(EditorUtil.TEXT_FONT);
		toolkit.adapt(text, false, false);
		text.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TEXT_BORDER);
		text.addModifyListener(e -> {
			if (!text.getText().equals(getValue())) {
				setValue(text.getText());
			}
		});
		setControl(text);
	}

	protected Text getText() {
		return text;
	}

	public String getValue() {
		return getAttributeMapper().getValue(getTaskAttribute());
	}

	/**
	 * Writes the value into the task data and tells the model.
	 */
	public void setValue(String value) {
		getAttributeMapper().setValue(getTaskAttribute(), value);
		attributeChanged();
	}

}
