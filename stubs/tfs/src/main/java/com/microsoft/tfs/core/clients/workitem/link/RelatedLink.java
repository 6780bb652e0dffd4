/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.link;

import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.selvovo.stubs.tfs.server.TfsServer;

/** A link to another work item; the type id is the link type end seen from the source. */
public class RelatedLink extends Link {

	private final WorkItem source;

	public RelatedLink(WorkItem source, TfsServer.LinkRec record) {
		super(record);
		this.source = source;
	}

	public int getTargetWorkItemID() {
		return record().target;
	}

	public WorkItem getSourceWorkItem() {
		return source;
	}

	public int getWorkItemLinkTypeID() {
		return record().typeId;
	}

	@Override
	public RegisteredLinkType getLinkType() {
		return new RegisteredLinkType("Related Workitem"); //$NON-NLS-1$
	}
}
