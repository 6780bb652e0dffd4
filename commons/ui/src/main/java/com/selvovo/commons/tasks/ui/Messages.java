/*
 * Holds the user and password labels of the credentials dialog, filled by NLS from this package's
 * messages bundle when the class loads.
 */
package com.selvovo.commons.tasks.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.selvovo.commons.tasks.ui.messages"; //$NON-NLS-1$

	public static String RestTaskRepositoryLocationUiFactory_User;

	public static String RestTaskRepositoryLocationUiFactory_Password;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

}
