/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem;

/** Work item tracking versions: V1 is TFS 2008, V3 TFS 2010, V5 TFS 2012. */
public enum WorkItemServerVersion {
	V1, V3, V5
}
