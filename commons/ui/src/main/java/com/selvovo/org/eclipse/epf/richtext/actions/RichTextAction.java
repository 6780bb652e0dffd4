package com.selvovo.org.eclipse.epf.richtext.actions;

import org.eclipse.jface.action.Action;

import com.selvovo.org.eclipse.epf.richtext.IRichText;

/**
 * An action of a rich text editor's tool bar.
 */
public abstract class RichTextAction extends Action {

	private final IRichText richText;

	/**
	 * @param richText
	 *            the editor the action works on
	 * @param style
	 *            an {@link org.eclipse.jface.action.IAction} style, e.g. <code>AS_PUSH_BUTTON</code>
	 */
	public RichTextAction(IRichText richText, int style) {
		super(null, style);
		this.richText = richText;
	}

	/**
	 * Does the action's work on the editor.
	 * 
	 * @param richText
	 *            the editor
	 */
	public abstract void execute(IRichText richText);

	/**
	 * @return whether the action is disabled while the editor shows the HTML source
	 */
	public boolean disableInSourceMode() {
		return true;
	}

	@Override
	public void run() {
		execute(richText);
	}

}
