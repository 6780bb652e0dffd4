/*
 * Shared string constants for the connector core: identifiers, query parameter keys, separators
 * and a property key. All are public static final String literals, so they are inlined into any
 * class that reads them at compile time.
 */
package com.selvovo.internal.ibm.rtc.sdk.core;

public class IRtcCoreConstants {

	/**
	 * Unique ID for the RTC connector that can be referenced by other
	 * connectors.
	 */
	public static final String FEATURE_ID_RTC_CONNECTOR = "com.selvovo.ibm.rtc";

	public static final String CONNECTOR_KIND = "com.selvovo.ibm.rtc.sdk";

	public static final String CONTRIBUTOR_UNASSIGNED = "unassigned";

	// query parameter keys
	public static final String QUERY_ATTRIBUTE_PROJECT_AREA = "projectArea";
	public static final String QUERY_ATTRIBUTE_QUERY_UUID = "com.selvovo.ibm.rtc.query.uuid";
	public static final String QUERY_IS_STORED = "isStoredQuery";

	public static final String ITEM_TYPE_WORKITEM = "com.ibm.team.workitem.WorkItem";

	public static final String UNASSIGNED_OPTION = "Unassigned";
	/**
	 * Neither separator is a regular expression metacharacter, so String.split treats them as
	 * plain text.
	 */
	public static final String COMMA_SEPARATOR = ",";
	public static final String NEW_LINE_SEPARATOR = "\n";

	public static final String ENUM_LIST_ATTR_TYPE_CLASSNAME = "EnumerationListAttributeType";

	public static final String PROPERTY_ONLY_FETCH_PROJECTS_AS_MEMBER = "onlyFetchProjectsAsMember";
}
