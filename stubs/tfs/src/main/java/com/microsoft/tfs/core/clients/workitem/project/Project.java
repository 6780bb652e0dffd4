/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.project;

import java.util.ArrayList;
import java.util.List;

import com.microsoft.tfs.core.clients.workitem.WorkItemClient;
import com.microsoft.tfs.core.clients.workitem.query.StoredQuery;
import com.microsoft.tfs.core.clients.workitem.queryhierarchy.QueryHierarchy;
import com.microsoft.tfs.core.clients.workitem.wittype.WorkItemType;
import com.microsoft.tfs.core.clients.workitem.wittype.WorkItemTypeCollection;
import com.microsoft.tfs.util.GUID;
import com.selvovo.stubs.tfs.server.TfsServer;

/** A team project. */
public class Project {

	private final WorkItemClient client;

	private final TfsServer.ProjectDef definition;

	private WorkItemTypeCollection types;

	public Project(WorkItemClient client, TfsServer.ProjectDef definition) {
		this.client = client;
		this.definition = definition;
	}

	/** The client it was read with (stand-in internals). */
	public WorkItemClient getWorkItemClient() {
		return client;
	}

	public String getName() {
		return definition.name;
	}

	public GUID getGUID() {
		return definition.guid;
	}

	public synchronized WorkItemTypeCollection getWorkItemTypes() {
		if (types == null) {
			List<WorkItemType> list = new ArrayList<>();
			for (String name : definition.types) {
				list.add(new WorkItemType(this, client.server().types.get(name)));
			}
			types = new WorkItemTypeCollection(list.toArray(new WorkItemType[0]));
		}
		return types;
	}

	public QueryHierarchy getQueryHierarchy() {
		return new QueryHierarchy(this);
	}

	/** The stored queries of this project the user may see. */
	public StoredQuery[] getAndRefreshStoredQueries() {
		List<StoredQuery> queries = new ArrayList<>();
		for (TfsServer.QueryDef query : client.server().queries) {
			if (query.project.equals(getName()) && client.canSee(query)) {
				queries.add(new StoredQuery(this, query));
			}
		}
		return queries.toArray(new StoredQuery[0]);
	}

	public synchronized void clearCachedWITMetadata() {
		types = null;
	}
}
