/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.link;

import com.selvovo.stubs.tfs.server.TfsServer;

/** A link to an artifact of another TFS service (a vstfs:/// URI). */
public class ExternalLink extends Link {

	public ExternalLink(TfsServer.LinkRec record) {
		super(record);
	}

	public String getURI() {
		return record().location;
	}

	@Override
	public RegisteredLinkType getLinkType() {
		return new RegisteredLinkType(record().comment);
	}
}
