/*
 * Holds the label of the associations field, which NLS fills from the messages bundle when the
 * class first loads.
 */
package com.selvovo.commons.tasks.core;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.selvovo.commons.tasks.core.messages"; //$NON-NLS-1$

	public static String TasktopTaskSchema_Associations;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
