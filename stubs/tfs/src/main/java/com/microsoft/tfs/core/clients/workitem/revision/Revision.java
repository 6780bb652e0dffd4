/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.revision;

import java.util.Map;

/** One saved state of a work item; System.History holds the comment made with it. */
public class Revision {

	private final Map<String, Object> values;

	public Revision(Map<String, Object> values) {
		this.values = values;
	}

	public RevisionField getField(String referenceName) {
		return new RevisionField(values.get(referenceName));
	}
}
