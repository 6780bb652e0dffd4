/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.webservices;

/** The descriptor of an identity: its SID. */
public class IdentityDescriptor {

	private final String identifier;

	public IdentityDescriptor(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}
}
