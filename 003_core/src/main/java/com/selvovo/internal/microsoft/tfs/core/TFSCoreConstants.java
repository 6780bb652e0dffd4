package com.selvovo.internal.microsoft.tfs.core;

import java.util.Arrays;
import java.util.List;

/**
 * Constants used throughout this connector.
 * 
 */
public class TFSCoreConstants {

	/**
	 * The UTF-8 characterset being used.
	 */
	public static final String CHARSET = "UTF-8";

	/**
	 * The id of the connector.
	 */
	public static final String CONNECTOR_KIND = "com.selvovo.microsoft.tfs";

	/**
	 * The human-readable name of the connector.
	 */
	public static final String CONNECTOR_NAME = "Microsoft Team Foundation Server";

	/**
	 * The description to use for context attachments.
	 */
	public static final String CONTEXT_DESCRIPTION = "mylyn/context/zip";

	/**
	 * The name of the file attachment to use for context attachments.
	 */
	public static final String CONTEXT_FILE_NAME = "mylyn-context.zip";

	/**
	 * Key of the GUID of a query.
	 */
	public static final String QUERY_ATTR_QUERY_GUID = "query.guid";

	/**
	 * Key of the GUID of a project.
	 */
	public static final String QUERY_ATTR_PROJECT_GUID = "project.guid";

	/**
	 * Date formats supported by API.
	 */
	final static String DATE_FORMATS[] = new String[] { "EEE MMM dd HH:mm:ss z yyyy", "dd/MM/yyyy" };

	/**
	 * Relative path of the v3.0 location service endpoint.
	 */
	public static final String URL_PART_API_URL = "/Services/v3.0/LocationService.asmx";

	/**
	 * The category that repositories of this type have.
	 */
	public static final String REPOSITORY_CATEGORY = "org.eclipse.mylyn.category.tasks";

	/**
	 * States treated as closed by default. The entries are lowercase. Arrays.asList returns a
	 * fixed-size list, so add or remove on this shared constant throws.
	 */
	public static final List<String> DEFAULT_CLOSED_STATES = Arrays.asList(new String[] { "resolved", "closed", "done",
			"removed" });

	/**
	 * Property telling profile form whether to use default credentials.
	 */
	public static final String PROPERTY_PROFILE_USE_DEFAULT_CREDENTIALS = "com.selvovo.microsoft.tfs.property.profile.use.default.credentials";

	/**
	 * Property telling profile form whether to use username but no password.
	 */
	public static final String PROPERTY_PROFILE_USERNAME_NO_PW = "com.selvovo.microsoft.tfs.property.profile.username.no.pw";

	/**
	 * Same value as CONNECTOR_KIND but visible only within this package.
	 */
	final static String FEATURE_ID = "com.selvovo.microsoft.tfs";

	public static final String URL_PART_WORKITEM_EDIT = "/web/UI/Pages/WorkItems/WorkItemEdit.aspx";

	public static final String PREFERENCE_COMPLETION_STATES = "completion_states";

	/**
	 * Delimiter for lists of state names.
	 */
	public static final String STATE_SEPARATOR = ",";

	/**
	 * Id for Child work item link type.
	 */
	public static final int WORKITEM_LINK_TYPE_ID_CHILD = 2;

	/**
	 * Id for Parent work item link type.
	 */
	public static final int WORKITEM_LINK_TYPE_ID_PARENT = -2;

	/**
	 * Property key that decides whether user ids keep their domain part.
	 */
	public static final String PROPERTY_INCLUDE_DOMAIN_IN_USER_ID = "com.selvovo.microsoft.tfs.property.includeDomainInUserId";

	public static final String TFS_2008_ENABLED = "tfs2008Enabled";

	/**
	 * Constants holder that is never instantiated.
	 */
	private TFSCoreConstants() {
	}
}
