/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.queryhierarchy;

/** Kinds of query hierarchy items. */
public enum QueryItemType {
	PROJECT, QUERY_FOLDER, QUERY_DEFINITION
}
