/*
 * Holds the localized message strings for the client package. Eclipse NLS copies them from a
 * resource bundle into the public static String fields when the class is first initialized. Each
 * field is matched to the bundle key of the same name, so renaming a field needs the same change
 * to its key.
 */
package com.selvovo.internal.microsoft.tfs.core.client;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle: package path plus the base name "messages". NLS resolves
	 * it, with any locale variants, through the class loader of Messages.
	 */
	private static final String BUNDLE_NAME = "com.selvovo.internal.microsoft.tfs.core.client.messages"; //$NON-NLS-1$

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private because the class is only used through its static fields.
	 */
	private Messages() {
	}

	/**
	 * Each field below stays as declared until the static block runs. At that point NLS assigns it
	 * the text stored under the key spelled exactly like the field name.
	 */
	public static String TFSClient_1;
	public static String TFSClient_CollectionMissingMessage;
	public static String TFSClient_Could_not_create_new_work_item;
	public static String TFSClient_connecting_to_0;
	public static String TFSClient_could_not_find_project;
	public static String TFSClient_could_not_find_workitem_type;
	public static String TFSClient_creating_work_item;
	public static String TFSClient_error_connecting_to_server;
	public static String TFSClient_Establishing_connection;
	public static String TFSClient_Failed_to_establish_connection;
	public static String TFSClient_get_workitem;
	public static String TFSClient_getting_item;
	public static String TFSClient_insufficient_permissions;
	public static String TFSClient_invalid_url;
	public static String TFSClient_prj0_retrieving_queries;
	public static String TFSClient_prj0_retrieving_types;
	public static String TFSClient_query_not_supported;
	public static String TFSClient_query_tfs;
	public static String TFSClient_refreshing_cache;
	public static String TFSClient_submitting_task;
	public static String TFSClient_TFS_2008_not_supported;
	public static String TFSClient_updating_repo_config;
	public static String TFSClient_validating_collection;
	public static String TFSTaskDataBuilder_reading_attachments;
	public static String TFSTaskDataBuilder_reading_comments;
	public static String TFSTaskDataBuilder_reading_links;
	public static String TFSTaskDataBuilder_reading_task;
	public static String TFSTaskDataUtil_Could_not_find_data;
	public static String TFSTaskDataUtil_MidAirCollisionMessage;
	public static String TFSTaskDataUtil_Workitem_not_a_task;
	public static String TFSTaskSchema_parent;
	public static String TFSTaskSchema_parent_tasks;
	public static String TFSTaskSchema_kind;
	public static String TFSTaskSchema_Revision;
	public static String TFSTaskSchema_Team_Project;

}
