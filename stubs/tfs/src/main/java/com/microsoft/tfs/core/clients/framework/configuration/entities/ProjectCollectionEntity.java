/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.framework.configuration.entities;

/** The catalog entry of a team project collection. */
public class ProjectCollectionEntity {

	private final String displayName;

	public ProjectCollectionEntity(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
