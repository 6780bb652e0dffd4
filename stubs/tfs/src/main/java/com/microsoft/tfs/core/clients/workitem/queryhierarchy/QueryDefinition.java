/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.queryhierarchy;

import com.microsoft.tfs.core.clients.workitem.project.Project;
import com.microsoft.tfs.util.GUID;

/** A stored query in the hierarchy. */
public class QueryDefinition extends QueryItem {

	private final String queryText;

	public QueryDefinition(Project project, QueryFolder parent, String name, GUID id, boolean personal,
			String queryText) {
		super(project, parent, name, id, personal);
		this.queryText = queryText;
	}

	@Override
	public QueryItemType getType() {
		return QueryItemType.QUERY_DEFINITION;
	}
}
