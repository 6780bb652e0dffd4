/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.revision;

/** A field value of a revision. */
public class RevisionField {

	private final Object value;

	public RevisionField(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
