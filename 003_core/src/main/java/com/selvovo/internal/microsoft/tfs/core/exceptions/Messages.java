/*
 * Holds a localized message template that NLS fills when the class loads, matching each static
 * field to the bundle key of the same name.
 */
package com.selvovo.internal.microsoft.tfs.core.exceptions;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.selvovo.internal.microsoft.tfs.core.exceptions.messages"; //$NON-NLS-1$

	public static String TFSInvalidWorkItemException_invalid_field_0_value_changed_from_1_to_2;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
