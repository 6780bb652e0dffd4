/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.query;

import com.microsoft.tfs.core.clients.workitem.project.Project;
import com.selvovo.stubs.tfs.server.TfsServer;

/** A query stored on the server in a project. */
public class StoredQuery {

	private final Project project;

	private final TfsServer.QueryDef definition;

	public StoredQuery(Project project, TfsServer.QueryDef definition) {
		this.project = project;
		this.definition = definition;
	}

	public Project getProject() {
		return project;
	}

	public Query createQuery() {
		return new Query(project.getWorkItemClient(), definition.text, project.getName());
	}

	/** The work items of a flat query; null for a link query, which only runLinkQuery answers. */
	public WorkItemCollection runQuery() {
		Query query = createQuery();
		return query.isLinkQuery() ? null : query.runQuery(null);
	}
}
