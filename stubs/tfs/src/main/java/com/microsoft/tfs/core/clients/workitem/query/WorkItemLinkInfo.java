/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.query;

/** A row of a link query: source 0 marks a top-level row. */
public class WorkItemLinkInfo {

	private final int sourceId, targetId, linkTypeId;

	public WorkItemLinkInfo(int sourceId, int targetId, int linkTypeId) {
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.linkTypeId = linkTypeId;
	}

	public int getSourceID() {
		return sourceId;
	}

	public int getTargetID() {
		return targetId;
	}
}
