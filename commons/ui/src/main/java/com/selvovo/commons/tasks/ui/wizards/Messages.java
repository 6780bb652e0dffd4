/*
 * Loads the wizards' translated texts from the messages bundle into the public static fields when
 * the class is first used.
 */
package com.selvovo.commons.tasks.ui.wizards;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.selvovo.commons.tasks.ui.wizards.messages"; //$NON-NLS-1$

	public static String TasktopTaskRepositorySettingsPage_Enterprise_licence_required;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

}
