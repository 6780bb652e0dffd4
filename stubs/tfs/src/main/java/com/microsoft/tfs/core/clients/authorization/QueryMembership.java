/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.authorization;

/** Which memberships an identity read returns: none, or expanded (transitive). */
public enum QueryMembership {
	NONE, EXPANDED
}
