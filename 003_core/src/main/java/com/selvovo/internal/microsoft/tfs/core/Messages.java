/*
 * Holds the localized message strings for the TFS connector. When the class is first loaded, NLS
 * fills each public static field from the properties bundle, matching each field name to a key.
 */
package com.selvovo.internal.microsoft.tfs.core;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * The base name is resolved as a properties resource, so its package path must match where the
	 * messages file is packaged.
	 */
	private static final String BUNDLE_NAME = "com.selvovo.internal.microsoft.tfs.core.messages"; //$NON-NLS-1$

	/**
	 * These fields hold nothing until the static initializer runs. Texts with placeholders are
	 * filled at call sites through NLS.bind, for example attachment id and task id for the
	 * download error.
	 */
	public static String TFSAttachmentHandler_download_attachment;
	public static String TFSAttachmentHandler_error_downloading_attachment;
	public static String TFSAttachmentHandler_error_uploading;
	public static String TFSAttachmentHandler_uploading_attachment;
	public static String TFSCorePlugin_could_not_store_preferences;
	public static String TFSRepositoryConnector_cannot_determine_changed;
	public static String TFSTaskDataHandler_creating_task;
	public static String TFSTaskDataHandler_init_missing_team_project;
	public static String TFSTaskDataHandler_init_missing_work_item_type;
	public static String TFSTaskDataHandler_sub_task_creation_canceled;
	public static String TFSTaskDataHandler_submitting_task;
	public static String TFSUtil_Could_not_encode_query;
	public static String TFSUtil_CouldNotParseDate;
	public static String TFSUtil_Enterprise_only;
	public static String TFSUtil_Repository_already_exists;
	public static String TFSUtil_unable_to_parse_date;
	public static String TFSUtil_user_0_is_duplicate;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor means there are no instances; callers read the static fields only.
	 */
	private Messages() {
	}
}
