/*
 * Exposes localized messages as static String fields that Eclipse NLS fills from a properties
 * bundle when the class is first loaded. Each field is bound to the bundle entry whose key equals
 * the field name, so other classes read a message by plain field access and format it themselves
 * if needed. The static initializer runs before any field can be read, and the private constructor
 * means the class is never instantiated.
 */
package com.selvovo.internal.ibm.rtc.sdk.core;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * NLS resolves this as the base name of messages.properties and its locale variants in this
	 * package. Moving the class or the properties file means changing this string.
	 */
	private static final String BUNDLE_NAME = "com.selvovo.internal.ibm.rtc.sdk.core.messages"; //$NON-NLS-1$

	/**
	 * The fields are public, static and non-final because NLS assigns them by reflection. The
	 * field name is the lookup key, so renaming a field without renaming its bundle entry leaves
	 * it holding the NLS missing-message placeholder instead of real text.
	 */
	public static String RtcAttributeType_Could_not_set_contributor_value_No_repository_configuration_found;

	public static String RtcAttributeType_invalid_boolean_0;

	public static String RtcAttributeType_invalid_enum_0_for_attribute_1;

	/**
	 * NLS does not check that a message's placeholders match the arguments a caller passes to
	 * NLS.bind. A mismatch only shows up at runtime in the formatted text.
	 */
	public static String RtcAttributeType_Problem_decoding_0_1_Using_as_is;

	public static String RtcAttributeType_Problem_encoding_0_1_Sent_unencoded;

	public static String RtcAttributeType_UnableToFetchContributor;

	/**
	 * These values are raw strings. Any positional placeholders must be filled by the caller, for
	 * example through NLS.bind, since this class does no formatting.
	 */
	public static String RtcClient_creating_new_task;

	public static String RtcClient_invalid_query_no_query_uuid;

	public static String RtcClient_invalid_task_identifier_0_provided;

	public static String RtcClient_perform_query;

	public static String RtcClient_resolving_results;

	public static String RtcClient_Retrieving_Task;

	public static String RtcClient_Retrieving_Tasks;

	public static String RtcClient_UnableToDeleteWorkitem;

	public static String RtcCoreAttributes_related_artifacts;

	public static String RtcSdkAttachmentHandler_Adding_attachment_WorkItem;

	public static String RtcSdkAttachmentHandler_Attachment_not_retrieved;

	public static String RtcSdkAttachmentHandler_Error_posting_attachment;

	public static String RtcSdkAttachmentHandler_Submitting_attachment;

	public static String RtcSdkAttributeType_Invalid_category_UUID_value_in_attribute;

	public static String RtcSdkAttributeType_Invalid_deliverable_UUID_value_in_attribute;

	public static String RtcSdkAttributeType_Invalid_interval_UUID_value_in_attribute;

	public static String RtcSdkAttributeType_Invalid_iteration_UUID_value_in_attribute;

	public static String RtcSdkAttributeType_Invalid_project_area_UUID_value_in_attribute;

	public static String RtcSdkAttributeType_Invalid_UUID_value_in_attribute;

	public static String RtcSdkClient_Could_not_find_WorkItem;

	public static String RtcSdkClient_Error_creating_WorkItem;

	public static String RtcSdkClient_Error_updating_WorkItem;

	public static String RtcSdkClient_Failed_create_work;

	public static String RtcSdkClient_Failed_to_preform_stored_query;

	public static String RtcSdkClient_Failed_to_retrieve_WorkItem;

	public static String RtcSdkClient_Handle_must_not_be_null;

	public static String RtcSdkClient_No_work_items_created;

	public static String RtcSdkClient_No_work_specified;

	public static String RtcSdkClient_No_project_area_specified;

	public static String RtcSdkClient_Retrieving_stored_queries;

	public static String RtcSdkConnector_Label;

	public static String RtcSdkConnector_Retrieving_task;

	public static String RtcSdkConnector_Synchronizing_query;

	public static String RtcSdkIRtcCoreConstants_Feature_Disabled_MSG;

	public static String RtcSdkRtcAttribute_Archived;

	public static String RtcSdkRtcAttribute_Context_ID;

	public static String RtcSdkRtcAttribute_Corrected_Estimate;

	public static String RtcSdkRtcAttribute_Created;

	public static String RtcSdkRtcAttribute_Description;

	public static String RtcSdkRtcAttribute_Due_Date;

	public static String RtcSdkRtcAttribute_Duration;

	public static String RtcSdkRtcAttribute_Filed_against;

	public static String RtcSdkRtcAttribute_Found_In;

	public static String RtcSdkRtcAttribute_ID;

	public static String RtcSdkRtcAttribute_Internal_State;

	public static String RtcSdkRtcAttribute_Item_ID;

	public static String RtcSdkRtcAttribute_Modified;

	public static String RtcSdkRtcAttribute_Modified_By;

	public static String RtcSdkRtcAttribute_Owner;

	public static String RtcSdkRtcAttribute_Planned_For;

	public static String RtcSdkRtcAttribute_Priority;

	public static String RtcSdkRtcAttribute_Project_Area;

	public static String RtcSdkRtcAttribute_Proxies;

	public static String RtcSdkRtcAttribute_Reporter;

	public static String RtcSdkRtcAttribute_Resolution;

	public static String RtcSdkRtcAttribute_Resolved;

	public static String RtcSdkRtcAttribute_Resolved_By;

	public static String RtcSdkRtcAttribute_Sequence_Value;

	public static String RtcSdkRtcAttribute_Severity;

	public static String RtcSdkRtcAttribute_Started;

	public static String RtcSdkRtcAttribute_Summary;

	public static String RtcSdkRtcAttribute_Tags;

	public static String RtcSdkRtcAttribute_Time_Spent;

	public static String RtcSdkRtcAttribute_Type;

	public static String RtcSdkRtcAttribute_URL;

	public static String RtcSdkUtil_Could_not_find_item_type;

	public static String RtcSdkUtil_Could_not_find_project_work;

	public static String RtcSdkUtil_error_fetching_server_version;

	public static String RtcSdkUtil_io_error_check_url_and_server;

	public static String RtcSdkUtil_unable_connect_check_url_and_server;

	public static String RtcSdkUtil_unable_connect_check_url_http;

	public static String RtcSdkUtil_unable_connect_check_username_password;

	public static String RtcSdkUtil_unable_connect_url_invalid;

	public static String RtcSdkUtil_unable_connect_versions_incompatible;

	public static String RtcSdkUtil_unable_connect_versions_incompatible_client_X_server_Y;

	public static String RtcSdkWorkItemOperation_Comment_author_not_valid_contributor;

	public static String RtcSdkWorkItemOperation_Posting_changes;

	public static String RtcTaskDataHandler_UnableToInitializeKind;

	public static String RtcTaskDataHandler_UnableToInitializeProjectArea;

	public static String RtcUtil_mid_air_collision;

	public static String RtcUtil_proxy_authentication_failed;

	public static String RtcUtil_proxy_setting_invalid;

	public static String RtcUtil_Unable_to_log_in;

	public static String RtcUtil_wrong_user_logged_in__logging_out;

	public static String RtcWorkItemOperation_error_updating_attribute;

	public static String RtcWorkItemOperation_Invalid_task_data_no_related_artifacts_attribute_found;

	public static String RtcWorkItemOperation_updating_attribute;

	public static String RtcWorkItemOperation_updating_attributes;

	public static String RtcWorkItemOperation_Related_artifacts_attribute_contains_invalid_data_0;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is used only through its static fields.
	 */
	private Messages() {
	}
}
