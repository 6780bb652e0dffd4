package com.selvovo.org.eclipse.epf.richtext;

import com.selvovo.org.eclipse.epf.richtext.actions.RichTextAction;

/**
 * The tool bar of a rich text editor.
 */
public interface IRichTextToolBar {

	/**
	 * Adds a button for the action.
	 * 
	 * @param action
	 *            the action
	 */
	void addAction(RichTextAction action);

	/**
	 * Adds a separator after the buttons added so far.
	 */
	void addSeparator();

}
