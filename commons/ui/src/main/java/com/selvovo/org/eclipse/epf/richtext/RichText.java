/*
 * Implements the rich text editor as a multi-line, wrapping, vertically scrolling text widget in
 * the text font. The user edits the HTML source directly, and every method maps onto that widget.
 */
package com.selvovo.org.eclipse.epf.richtext;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The plainest rich text editor: the HTML source in a text widget.
 */
public class RichText implements IRichText {

	private final StyledText styledText;

	public RichText(Composite parent, int style) {
		styledText = new StyledText(parent, style | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		styledText.setFont(JFaceResources.getTextFont());
	}

	public Control getControl() {
		return styledText;
	}

	public String getText() {
		return styledText.getText();
	}

	public void setText(String text) {
		// A null text clears the widget instead of being passed on to StyledText.
		styledText.setText(text != null ? text : ""); //$NON-NLS-1$
	}

	public RichTextSelection getSelected() {
		Point range = styledText.getSelectionRange();
		// getSelectionRange gives start and length, so the end is their sum; e.g. start 2 and
		// length 4 give offsets 2 to 6.
		return new RichTextSelection(range.x, range.x + range.y, styledText.getSelectionText());
	}

	public void insertText(String html) {
		styledText.insert(html);
		// Advances the caret by the inserted length from wherever insert left it.
		styledText.setCaretOffset(styledText.getCaretOffset() + html.length());
	}

	public void addModifyListener(ModifyListener listener) {
		styledText.addModifyListener(listener);
	}

	public boolean getEditable() {
		return styledText.getEditable();
	}

	public void setEditable(boolean editable) {
		styledText.setEditable(editable);
	}

}
