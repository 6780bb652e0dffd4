/*
 * Stand-in of Mylyn's wizard messages (org.eclipse.mylyn.internal.tasks.ui.wizards): only the texts the
 * connectors and the stand-in's pages use.
 */
package org.eclipse.mylyn.internal.tasks.ui.wizards;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "org.eclipse.mylyn.internal.tasks.ui.wizards.messages"; //$NON-NLS-1$

	public static String AbstractRepositorySettingsPage_Enter_a_valid_server_url;

	public static String AbstractRepositorySettingsPage_Enter_a_user_id;

	public static String AbstractRepositorySettingsPage_Enter_a_password;

	public static String AbstractRepositorySettingsPage_Server;

	public static String AbstractRepositorySettingsPage_Label;

	public static String AbstractRepositorySettingsPage_User_ID;

	public static String AbstractRepositorySettingsPage_Password;

	public static String AbstractRepositorySettingsPage_Save_Password;

	public static String AbstractRepositorySettingsPage_Advanced_Configuration;

	public static String AbstractRepositorySettingsPage_Character_encoding;

	public static String AbstractRepositorySettingsPage_Validate_Settings;

	public static String AbstractRepositorySettingsPage_Validating_server_settings;

	public static String AbstractRepositorySettingsPage_Repository_is_valid;

	public static String AbstractRepositorySettingsPage_Unable_to_authenticate_with_repository;

	public static String AbstractRepositorySettingsPage_Repository_url_is_invalid;

	public static String AbstractRepositoryQueryPage_Title;

	public static String AbstractRepositoryQueryPage_Refresh_From_Repository;

	public static String AbstractRepositoryQueryPage_Refreshing_repository_configuration;

	public static String NewTaskWizard_Create_task;

	public static String NewTaskWizard_Failed_to_initialize_task;

	public static String TaskAttachmentWizard_Attach;

	public static String TaskAttachmentWizard_File;

	public static String TaskAttachmentWizard_Browse;

	public static String TaskAttachmentWizard_Description;

	public static String TaskAttachmentWizard_Comment;

	public static String TaskAttachmentWizard_Choose_a_file;

	public static String TaskAttachmentWizard_Screenshot_taken;

	public static String TaskAttachmentWizard_Attaching;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

}
