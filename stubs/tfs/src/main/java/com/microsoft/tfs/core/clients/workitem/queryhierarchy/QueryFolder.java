/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.queryhierarchy;

import java.util.ArrayList;
import java.util.List;

import com.microsoft.tfs.core.clients.workitem.project.Project;

/** A folder of queries. */
public class QueryFolder extends QueryItem {

	protected final List<QueryItem> items = new ArrayList<>();

	public QueryFolder(Project project, QueryFolder parent, String name, boolean personal) {
		super(project, parent, name, null, personal);
	}

	@Override
	public QueryItemType getType() {
		return QueryItemType.QUERY_FOLDER;
	}

	public QueryItem[] getItems() {
		return items.toArray(new QueryItem[0]);
	}
}
