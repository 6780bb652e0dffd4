/*
 * Wraps the selected source text in an opening and closing tag of the given name. Unlike the
 * default for rich text actions, it stays enabled in source mode.
 */
package com.selvovo.org.eclipse.epf.richtext.actions;

import org.eclipse.jface.action.IAction;

import com.selvovo.org.eclipse.epf.richtext.IRichText;
import com.selvovo.org.eclipse.epf.richtext.RichTextSelection;

/**
 * Wraps the selection in an HTML element, e.g. <code>&lt;b&gt;</code> for bold.
 */
public class TagAction extends RichTextAction {

	private final String tag;

	public TagAction(IRichText richText, String tag, String text, String toolTipText) {
		super(richText, IAction.AS_PUSH_BUTTON);
		this.tag = tag;
		setText(text);
		setToolTipText(toolTipText);
	}

	@Override
	public void execute(IRichText richText) {
		RichTextSelection selection = richText.getSelected();
		// With "a word" selected from 2 to 6 and tag b, "word" becomes "<b>word</b>"; an empty
		// selection inserts an empty element.
		richText.insertText("<" + tag + ">" + selection.getText() + "</" + tag + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Override
	public boolean disableInSourceMode() {
		return false;
	}

}
