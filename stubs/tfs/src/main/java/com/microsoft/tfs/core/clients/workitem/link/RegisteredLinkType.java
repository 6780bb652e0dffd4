/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.link;

/** The registered kind of a link (e.g. "Related Workitem", "Workitem Hyperlink"). */
public class RegisteredLinkType {

	private final String name;

	public RegisteredLinkType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
