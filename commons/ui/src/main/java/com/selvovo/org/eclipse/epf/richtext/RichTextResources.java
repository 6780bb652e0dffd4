/*
 * Fills the public static fields with the editor actions' labels and tool tips from the messages
 * bundle the first time the class is used. Each field name is the key looked up in the bundle.
 */
package com.selvovo.org.eclipse.epf.richtext;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the rich text editor.
 */
public class RichTextResources extends NLS {

	private static final String BUNDLE_NAME = "com.selvovo.org.eclipse.epf.richtext.messages"; //$NON-NLS-1$

	public static String addImageAction_toolTipText;

	public static String boldAction_text;

	public static String boldAction_toolTipText;

	public static String italicAction_text;

	public static String italicAction_toolTipText;

	public static String underlineAction_text;

	public static String underlineAction_toolTipText;

	static {
		NLS.initializeMessages(BUNDLE_NAME, RichTextResources.class);
	}

	private RichTextResources() {
	}

}
