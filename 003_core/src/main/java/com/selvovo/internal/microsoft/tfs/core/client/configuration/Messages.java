/*
 * Binds every public static String field below to the entry of the same key in the message bundle
 * named by BUNDLE_NAME, using Eclipse NLS. The static initializer fills the fields once, when the
 * class is first loaded, so callers read them directly, often through NLS.bind to fill in
 * arguments.
 */
package com.selvovo.internal.microsoft.tfs.core.client.configuration;

import org.eclipse.osgi.util.NLS;

@SuppressWarnings("ALL")
public class Messages extends NLS {
    /**
     * Base name of the properties bundle that NLS resolves, including any locale variants, when
     * filling the fields.
     */
    private static final String BUNDLE_NAME = "com.selvovo.internal.microsoft.tfs.core.client.configuration.messages";

    /**
     * NLS matches fields to bundle keys by exact name, so renaming a field also means renaming its
     * key in the bundle.
     */
    public static String ConfigurationReader_Could_not_get_workItem_initialization_data_Workitem_creation_might_be_affected;
    public static String ConfigurationReader_could_not_refresh_query;
    public static String ConfigurationReader_could_not_retrieve_any_member_based_on_groups_0;
    public static String ConfigurationReader_could_not_retrieve_any_user_details_for_0;
    public static String ConfigurationReader_error_unable_to_retrieve_group_security_service;
    public static String ConfigurationReader_error_unable_to_retrieve_project;
    
    public static String ConfigurationReader_failed_to_retrieve_details_of_user_0;
    public static String ConfigurationReader_failed_to_retrieve_members_of_group_0;
    public static String ConfigurationReader_prj0_retrieving_queries;
    public static String ConfigurationReader_processing_query_hierarchy;
    public static String ConfigurationReader_read_projects;
    public static String ConfigurationReader_read_workitem_fields;
    public static String ConfigurationReader_read_workitem_types;
    public static String ConfigurationReader_reading_users;
    public static String ConfigurationReader_retrieve_config;

    public static String ConfigurationReader_retrieving_link_types;
    public static String ConfigurationReader_retrieving_project;
    public static String ConfigurationReader_retrieving_queries;

    public static String ConfigurationReader_Unable_to_determine_visibility_of_X_for_type_Y;
    public static String TFSQuery_invalid_query_0_does_not_contain_project_information;
    public static String TFSQuery_invalid_query_0_no_query_GUID;

    public static String TFSQuery_unnamed_query_label;

    /**
     * TFSRepositoryConfiguration binds one argument into this message: the lowercased user name or
     * id that mapped to a duplicate.
     */
    public static String TFSRepositoryConfiguration_duplicate_display_name;

    /**
     * Bound with the requested project name when the project is not in the configuration.
     */
    public static String TFSRepositoryConfiguration_invalid_project;

    /**
     * Bound with two arguments, the project name first and the work item type second.
     */
    public static String TFSRepositoryConfiguration_invalid_workitem_type;

    /**
     * Bound with the project name when that project has no work item configuration map.
     */
    public static String TFSRepositoryConfiguration_project_has_no_workitem_configs;

    static {
        // initialize resource bundle
        initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Callers only read the static fields, so instances are never created.
     */
    private Messages() {
    }
}
