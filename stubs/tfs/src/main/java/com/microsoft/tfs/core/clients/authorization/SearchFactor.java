/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.authorization;

/** How an identity is looked up. */
public enum SearchFactor {
	SID
}
