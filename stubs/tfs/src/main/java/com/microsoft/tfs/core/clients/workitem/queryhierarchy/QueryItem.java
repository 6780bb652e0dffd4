/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.queryhierarchy;

import com.microsoft.tfs.core.clients.workitem.project.Project;
import com.microsoft.tfs.util.GUID;

/** An item of a project's query hierarchy. */
public abstract class QueryItem {

	private final Project project;

	private final QueryFolder parent;

	private final String name;

	private final GUID id;

	private final boolean personal;

	protected QueryItem(Project project, QueryFolder parent, String name, GUID id, boolean personal) {
		this.project = project;
		this.parent = parent;
		this.name = name;
		this.id = id;
		this.personal = personal;
	}

	public abstract QueryItemType getType();

	public Project getProject() {
		return project;
	}

	public String getName() {
		return name;
	}

	/** The id; folders have none (null). */
	public GUID getID() {
		return id;
	}

	/** Whether the item is in the user's own "My Queries" rather than shared. */
	public boolean isPersonal() {
		return personal;
	}
}
