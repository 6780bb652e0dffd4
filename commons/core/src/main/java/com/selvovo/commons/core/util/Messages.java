/*
 * Holds the licence-state sentence, which NLS fills from the messages bundle when the class first
 * loads.
 */
package com.selvovo.commons.core.util;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.selvovo.commons.core.util.messages"; //$NON-NLS-1$

	public static String AuthenticationUtil_No_licence_installed;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
