/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.query;

import java.util.ArrayList;
import java.util.List;

import com.microsoft.tfs.core.clients.workitem.WorkItemClient;
import com.microsoft.tfs.core.clients.workitem.fields.FieldDefinition;
import com.selvovo.stubs.tfs.server.Wiql;

/** A WIQL query ready to run; @project is the project it was stored in (or none). */
public class Query {

	private final WorkItemClient client;

	private final Wiql wiql;

	private final String project;

	public Query(WorkItemClient client, String wiqlText, String project) {
		this.client = client;
		this.wiql = new Wiql(wiqlText);
		this.project = project;
	}

	public boolean isLinkQuery() {
		return wiql.linkQuery;
	}

	public WorkItemLinkInfo[] runLinkQuery() {
		if (!wiql.linkQuery) {
			throw new IllegalStateException("TF51011: Not a link query"); //$NON-NLS-1$
		}
		return client.runLinks(wiql, project).toArray(new WorkItemLinkInfo[0]);
	}

	/** Runs a flat query; optionally limited to the given ids. */
	public WorkItemCollection runQuery(int[] ids) {
		if (wiql.linkQuery) {
			throw new IllegalStateException("TF51011: A link query returns links"); //$NON-NLS-1$
		}
		return client.run(wiql, project, ids);
	}

	public DisplayFieldList getDisplayFieldList() {
		List<FieldDefinition> fields = new ArrayList<>();
		for (String column : wiql.columns) {
			fields.add(client.fieldDefinition(column));
		}
		return new DisplayFieldList(fields);
	}

	public WorkItemClient getWorkItemClient() {
		return client;
	}
}
