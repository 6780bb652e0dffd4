/*
 * Holds the user-visible texts of the relations section, its add dialog and the relations
 * provider. When the class loads, the NLS static block fills each public static field from the
 * bundle entry of the same name, and the private constructor keeps the class from being
 * instantiated.
 */
package com.selvovo.client.associations.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.selvovo.client.associations.ui.messages"; //$NON-NLS-1$

	public static String TaskRelationsEditorPart_Relations;

	public static String TaskRelationsEditorPart_Add;

	public static String TaskRelationsEditorPart_Remove;

	public static String TaskRelationsEditorPart_Add_Relation;

	public static String TaskRelationsEditorPart_Kind;

	public static String TaskRelationsEditorPart_URL;

	public static String TaskRelationsProvider_Related_Tasks;

	public static String TaskRelationsProvider_Related_Task;

	public static String TaskRelationsProvider_Enter_a_URL;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

}
