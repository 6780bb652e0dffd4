/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.link;

/** A work item link type (e.g. System.LinkTypes.Hierarchy). */
public class WorkItemLinkType {

	private final String referenceName;

	public WorkItemLinkType(String referenceName) {
		this.referenceName = referenceName;
	}

	public String getReferenceName() {
		return referenceName;
	}
}
