/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.authorization;

/** Kinds of identity. */
public enum IdentityType {
	WINDOWS_USER, APPLICATION_GROUP, UNKNOWN_IDENTITY_TYPE
}
