/*
 * Holds the localized message texts used by the repository configuration code. Eclipse NLS fills
 * each public static String field from the properties bundle named by BUNDLE_NAME when the class
 * initializes, matching field names to bundle keys. Texts with a 0 placeholder in their names are
 * formatted with NLS.bind, as RtcSdkRepositoryConfiguration does for its user lookups.
 */
package com.selvovo.internal.ibm.rtc.sdk.core.config;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle; renaming a field without renaming its key in that bundle
     * leaves the field without its intended text.
     */
    private static final String BUNDLE_NAME = "com.selvovo.internal.ibm.rtc.sdk.core.config.messages";

    public static String RtcSdkRepositoryConfigurationHandler_FetchingProjectDetails;

    public static String RtcSdkRepositoryConfigurationHandlerFetching_repository_configuration;

    public static String RtcSdkRepositoryConfigurationHandler_no_project_area_id_given_found;

    public static String RtcSdkRepositoryConfigurationHandler_fetching_category_path_names;

    public static String RtcSdkRepositoryConfigurationHandler_fetching_categories;

    public static String RtcSdkRepositoryConfigurationHandler_retrieving_projects;

    public static String RtcSdkRepositoryConfigurationHandler_retrieving_project_details;

    public static String RtcSdkRepositoryConfigurationHandler_failed_to_retrieve_version_number;

    public static String RtcSdkRepositoryConfigurationHandler_failed_to_fetch_team_areas;

    public static String RtcSdkRepositoryConfigurationHandler_Problem_fetching_projects_Ensure_that_user_is_a_member;
    
    public static String RtcSdkRepositoryConfigurationHandler_could_not_find_details_for_project_0;
    
    public static String RtcSdkRepositoryConfiguration_could_not_find_user_with_id_0;

    public static String RtcSdkRepositoryConfiguration_Multiple_users_matching_0_caseinsensitive_found;
    
    /**
     * Returned by the repository configuration in place of a user id or name when no cached user
     * has the given UUID.
     */
    public static String RtcSdkRepositoryConfigurationunknown;
    
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private constructor, because the class only carries static fields and is never instantiated.
     */
    private Messages() {
    }

}
