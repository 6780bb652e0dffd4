package com.selvovo.org.eclipse.epf.richtext;

import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Control;

/**
 * A rich text editor for HTML.
 */
public interface IRichText {

	/**
	 * @return the editor's control
	 */
	Control getControl();

	/**
	 * @return the HTML being edited
	 */
	String getText();

	/**
	 * Replaces the HTML being edited.
	 * 
	 * @param text
	 *            the HTML
	 */
	void setText(String text);

	/**
	 * @return the current selection
	 */
	RichTextSelection getSelected();

	/**
	 * Replaces the current selection with the given HTML.
	 * 
	 * @param html
	 *            the HTML to insert
	 */
	void insertText(String html);

	/**
	 * @param listener
	 *            told of every change of the text
	 */
	void addModifyListener(ModifyListener listener);

	/**
	 * @return whether the user may change the text
	 */
	boolean getEditable();

	/**
	 * @param editable
	 *            whether the user may change the text
	 */
	void setEditable(boolean editable);

}
