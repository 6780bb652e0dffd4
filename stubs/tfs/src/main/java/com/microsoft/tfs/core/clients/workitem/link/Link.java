/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.link;

import com.selvovo.stubs.tfs.server.TfsServer;

/** A link held by a work item. */
public abstract class Link {

	private final TfsServer.LinkRec record;

	protected Link(TfsServer.LinkRec record) {
		this.record = record;
	}

	/** The record the server keeps (stand-in internals). */
	public TfsServer.LinkRec record() {
		return record;
	}

	public abstract RegisteredLinkType getLinkType();
}
