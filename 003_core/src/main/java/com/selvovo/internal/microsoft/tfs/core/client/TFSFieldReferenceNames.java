/*
 * Holds the reference name string of a work item's HTML description field.
 */
package com.selvovo.internal.microsoft.tfs.core.client;

public class TFSFieldReferenceNames {

	public static final String DESCRIPTION_HTML = "Microsoft.VSTS.Common.DescriptionHtml";

}
