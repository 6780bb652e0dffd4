/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.link;

import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.selvovo.stubs.tfs.server.TfsServer;

/** Makes links to be added to a work item. */
public class LinkFactory {

	public static Link newRelatedLink(WorkItem source, WorkItem target, int linkTypeId, String comment,
			boolean readOnly) {
		if (target == null) {
			throw new IllegalArgumentException("target"); //$NON-NLS-1$
		}
		TfsServer.LinkRec record = new TfsServer.LinkRec();
		record.kind = 'R';
		record.target = target.getID();
		record.typeId = linkTypeId;
		record.comment = comment;
		return new RelatedLink(source, record);
	}

	public static Link newHyperlink(String location, String comment, boolean readOnly) {
		TfsServer.LinkRec record = new TfsServer.LinkRec();
		record.kind = 'H';
		record.location = location;
		record.comment = comment;
		return new Hyperlink(record);
	}
}
