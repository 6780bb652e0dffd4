/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.webservices;

import java.util.Objects;

/** A user: SID, DOMAIN\name and display name; equal by SID. */
public class TeamFoundationIdentity {

	private final IdentityDescriptor descriptor;

	private final String uniqueName, displayName;

	public TeamFoundationIdentity(String sid, String uniqueName, String displayName) {
		this.descriptor = new IdentityDescriptor(sid);
		this.uniqueName = uniqueName;
		this.displayName = displayName;
	}

	public IdentityDescriptor getDescriptor() {
		return descriptor;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TeamFoundationIdentity
				&& Objects.equals(descriptor.getIdentifier(), ((TeamFoundationIdentity) o).descriptor.getIdentifier());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(descriptor.getIdentifier());
	}
}
