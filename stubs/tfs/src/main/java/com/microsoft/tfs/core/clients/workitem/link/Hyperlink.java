/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.link;

import com.selvovo.stubs.tfs.server.TfsServer;

/** A link to a web address. */
public class Hyperlink extends Link {

	public Hyperlink(TfsServer.LinkRec record) {
		super(record);
	}

	public String getLocation() {
		return record().location;
	}

	public String getComment() {
		return record().comment;
	}

	@Override
	public RegisteredLinkType getLinkType() {
		return new RegisteredLinkType("Workitem Hyperlink"); //$NON-NLS-1$
	}
}
