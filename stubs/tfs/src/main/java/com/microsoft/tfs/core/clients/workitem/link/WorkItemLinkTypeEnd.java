/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.link;

import com.selvovo.stubs.tfs.server.TfsServer;

/**
 * One end of a link type: the forward end (e.g. Child, id 2) or the reverse end (Parent, -2). A
 * symmetric type (same id both ways) has one end, its own opposite.
 */
public class WorkItemLinkTypeEnd {

	private final TfsServer.LinkTypeDef type;

	private final boolean forward;

	public WorkItemLinkTypeEnd(TfsServer.LinkTypeDef type, boolean forward) {
		this.type = type;
		this.forward = forward;
	}

	public int getID() {
		return forward ? type.forwardId : type.reverseId;
	}

	public String getName() {
		return forward ? type.forwardName : type.reverseName;
	}

	public String getImmutableName() {
		return type.forwardId == type.reverseId ? type.ref : type.ref + (forward ? "-Forward" : "-Reverse"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public WorkItemLinkTypeEnd getOppositeEnd() {
		return new WorkItemLinkTypeEnd(type, type.forwardId == type.reverseId ? forward : !forward);
	}

	public WorkItemLinkType getLinkType() {
		return new WorkItemLinkType(type.ref);
	}
}
