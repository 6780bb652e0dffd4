/*
 * Holds the label of the rich HTML description part, filled by NLS from this package's messages
 * bundle when the class loads.
 */
package com.selvovo.commons.tasks.ui.parts;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.selvovo.commons.tasks.ui.parts.messages"; //$NON-NLS-1$

	public static String TasktopRichHtmlDescriptionPart_Description;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

}
