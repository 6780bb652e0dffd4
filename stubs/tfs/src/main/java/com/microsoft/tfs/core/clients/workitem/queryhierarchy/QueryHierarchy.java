/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.queryhierarchy;

import com.microsoft.tfs.core.clients.workitem.project.Project;
import com.microsoft.tfs.util.GUID;
import com.selvovo.stubs.tfs.server.TfsServer;

/**
 * The root of a project's queries: folders (e.g. "Team Queries", "My Queries", nested by "/") and
 * the stored queries the user may see.
 */
public class QueryHierarchy extends QueryFolder {

	public QueryHierarchy(Project project) {
		super(project, null, project.getName(), false);
		refresh();
	}

	@Override
	public QueryItemType getType() {
		return QueryItemType.PROJECT;
	}

	public synchronized void refresh() {
		items.clear();
		Project project = getProject();
		for (TfsServer.QueryDef query : project.getWorkItemClient().server().queries) {
			if (!query.project.equals(project.getName()) || !project.getWorkItemClient().canSee(query)) {
				continue;
			}
			QueryFolder folder = this;
			for (String name : query.folder.split("/")) { //$NON-NLS-1$
				QueryFolder child = null;
				for (QueryItem item : folder.items) {
					if (item instanceof QueryFolder && item.getName().equals(name)) {
						child = (QueryFolder) item;
					}
				}
				if (child == null) {
					child = new QueryFolder(project, folder, name, query.ownerSid != null);
					folder.items.add(child);
				}
				folder = child;
			}
			folder.items.add(new QueryDefinition(project, folder, query.name, query.guid, query.ownerSid != null,
					query.text));
		}
	}

	/** The item with that id, or null. */
	public QueryItem find(GUID id) {
		return find(this, id);
	}

	private static QueryItem find(QueryFolder folder, GUID id) {
		for (QueryItem item : folder.getItems()) {
			QueryItem found = id.equals(item.getID()) ? item
					: item instanceof QueryFolder ? find((QueryFolder) item, id) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
