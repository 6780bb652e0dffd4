/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.wittype;

/** The work item types of a team project. */
public class WorkItemTypeCollection {

	private final WorkItemType[] types;

	public WorkItemTypeCollection(WorkItemType[] types) {
		this.types = types;
	}

	public WorkItemType[] getTypes() {
		return types.clone();
	}

	/** The type of that name (ignoring case), or null. */
	public WorkItemType get(String name) {
		for (WorkItemType type : types) {
			if (type.getName().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}
}
