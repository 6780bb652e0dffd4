/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.link;

import java.util.ArrayList;
import java.util.List;

import com.selvovo.stubs.tfs.server.TfsServer;

/** The link types of the collection. */
public class WorkItemLinkTypeCollection {

	private final List<TfsServer.LinkTypeDef> types;

	public WorkItemLinkTypeCollection(List<TfsServer.LinkTypeDef> types) {
		this.types = types;
	}

	public List<WorkItemLinkTypeEnd> getLinkTypeEnds() {
		List<WorkItemLinkTypeEnd> ends = new ArrayList<>();
		for (TfsServer.LinkTypeDef type : types) {
			ends.add(new WorkItemLinkTypeEnd(type, true));
			if (type.reverseId != type.forwardId) {
				ends.add(new WorkItemLinkTypeEnd(type, false));
			}
		}
		return ends;
	}
}
