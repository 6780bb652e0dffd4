/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.revision;

import java.util.List;

/** The revisions of a work item, oldest first. */
public class RevisionCollection {

	private final List<Revision> revisions;

	public RevisionCollection(List<Revision> revisions) {
		this.revisions = revisions;
	}

	public int size() {
		return revisions.size();
	}

	public Revision get(int index) {
		return revisions.get(index);
	}
}
