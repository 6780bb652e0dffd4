/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.query;

import java.util.List;

import com.microsoft.tfs.core.clients.workitem.WorkItem;

/** The work items a query returned, in its order. */
public class WorkItemCollection {

	private final List<WorkItem> items;

	public WorkItemCollection(List<WorkItem> items) {
		this.items = items;
	}

	public int size() {
		return items.size();
	}

	public WorkItem getWorkItem(int index) {
		return items.get(index);
	}
}
