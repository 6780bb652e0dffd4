/*
 * Holds the localized UI strings for the connector's settings page, stored-query page and
 * new-work-item wizard as public static fields. The static initializer has NLS fill each field
 * from the properties bundle entry whose key equals the field name, so a field and its key must be
 * renamed together.
 */
package com.selvovo.internal.ibm.rtc.sdk.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle, given as a package-qualified resource path; moving the
	 * class or renaming the file stops the strings from loading.
	 */
	private static final String BUNDLE_NAME = "com.selvovo.internal.ibm.rtc.sdk.ui.messages"; //$NON-NLS-1$

	public static String RtcRepositorySettingsPage_only_support_proejct_areas_user_is_member_of;

	public static String RtcRepositorySettingsPage_only_support_projects_as_member_tooltip;

	public static String RtcSdkUiQuery_StoredQueryPage_Failed_to_retrieve_stored_queries;

	public static String RtcSdkUiQuery_StoredQueryPage_IBM_title;

	public static String RtcSdkUiQuery_StoredQueryPage_Please_select_a_project_area;

	public static String RtcSdkUiQuery_StoredQueryPage_Project_area;

	public static String RtcSdkUiQuery_StoredQueryPage_Selecton_one;

	public static String RtcSdkUiQuery_StoredQueryPage_Stored_queries;

	public static String RtcSdkUiQuery_UpdateStoredQueriesRunnable_No_queries_found;

	public static String RtcSdkUiRepositorySettingsPage_Enter_connection_details;

	public static String RtcSdkUiRepositorySettingsPage_Settings_label;

	public static String RtcSdkUiRepositorySettingsPage_verifying_server_settings;

	public static String RtcSdkUiWizard_Could_not_fetch_configuration;

	public static String RtcSdkUiWizard_Creates_new_workItem;

	public static String RtcSdkUiWizard_New_IBM_RTC_WorkItem;

	public static String RtcSdkUiWizard_Project_area;

	public static String RtcSdkUiWizard_Work_item_type;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
