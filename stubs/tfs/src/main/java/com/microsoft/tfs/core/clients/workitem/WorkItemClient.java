/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.workitem.fields.FieldDefinition;
import com.microsoft.tfs.core.clients.workitem.fields.FieldType;
import com.microsoft.tfs.core.clients.workitem.link.WorkItemLinkTypeCollection;
import com.microsoft.tfs.core.clients.workitem.project.Project;
import com.microsoft.tfs.core.clients.workitem.project.ProjectCollection;
import com.microsoft.tfs.core.clients.workitem.query.Query;
import com.microsoft.tfs.core.clients.workitem.query.StoredQuery;
import com.microsoft.tfs.core.clients.workitem.query.WorkItemCollection;
import com.microsoft.tfs.core.clients.workitem.query.WorkItemLinkInfo;
import com.microsoft.tfs.core.clients.workitem.wittype.WorkItemType;
import com.microsoft.tfs.util.GUID;
import com.selvovo.stubs.tfs.server.TfsServer;
import com.selvovo.stubs.tfs.server.Wiql;

/** Work item tracking of a collection, as the authenticated user. */
public class WorkItemClient {

	private final TFSTeamProjectCollection connection;

	private final TfsServer server;

	private final TfsServer.User user;

	public WorkItemClient(TFSTeamProjectCollection connection, TfsServer server, TfsServer.User user) {
		this.connection = connection;
		this.server = server;
		this.user = user;
	}

	/** The server answering (stand-in internals). */
	public TfsServer server() {
		return server;
	}

	/** The authenticated user (stand-in internals). */
	public TfsServer.User user() {
		return user;
	}

	/** Whether a stored query is shared or the user's own (stand-in internals). */
	public boolean canSee(TfsServer.QueryDef query) {
		return query.ownerSid == null || query.ownerSid.equals(user.sid);
	}

	/** The definition of a field by reference or friendly name (stand-in internals). */
	public FieldDefinition fieldDefinition(String name) {
		for (TfsServer.FieldDef def : server.fields.values()) {
			if (def.ref.equalsIgnoreCase(name) || def.name.equalsIgnoreCase(name)) {
				return new FieldDefinition(def.ref, def.name, def.type, allowedValues(def));
			}
		}
		return new FieldDefinition(name, name, FieldType.STRING, new ArrayList<>());
	}

	/** The allowed values of a field; "@users" stands for the users' display names (stand-in internals). */
	public List<String> allowedValues(TfsServer.FieldDef def) {
		return def.values.contains("@users") ? server.userDisplayNames() : def.values; //$NON-NLS-1$
	}

	public void precacheData() {
		getProjects();
	}

	public void refreshCache() {
		getProjects();
	}

	public WorkItemServerVersion getVersion() {
		return WorkItemServerVersion.valueOf(server.version);
	}

	public ProjectCollection getProjects() {
		List<Project> projects = new ArrayList<>();
		for (TfsServer.ProjectDef project : server.projects.values()) {
			projects.add(new Project(this, project));
		}
		return new ProjectCollection(projects.toArray(new Project[0]));
	}

	/** The stored query with that id the user may see, or null. */
	public StoredQuery getStoredQuery(GUID id) {
		for (TfsServer.QueryDef query : server.queries) {
			if (query.guid.equals(id) && canSee(query)) {
				return new StoredQuery(getProjects().get(query.project), query);
			}
		}
		return null;
	}

	public WorkItem newWorkItem(WorkItemType type) {
		return new WorkItem(this, type, null);
	}

	/** The work item, or null when there is none with that id. */
	public WorkItem getWorkItemByID(int id) {
		TfsServer.Item item = server.item(id);
		if (item == null) {
			return null;
		}
		return new WorkItem(this, getProjects().get(item.project).getWorkItemTypes().get(item.type), item);
	}

	public void deleteWorkItemByID(int id) {
		server.delete(user, id);
	}

	/** Runs a flat WIQL statement over the work items with the given ids. */
	public WorkItemCollection query(int[] ids, String wiql) {
		return new Query(this, wiql, null).runQuery(ids);
	}

	public WorkItemLinkTypeCollection getLinkTypes() {
		return new WorkItemLinkTypeCollection(server.linkTypes);
	}

	private Map<String, String> macros(String project) {
		Map<String, String> macros = new HashMap<>();
		macros.put("@project", project); //$NON-NLS-1$
		macros.put("@me", user.displayName); //$NON-NLS-1$
		return macros;
	}

	/** Evaluates a flat statement (stand-in internals). */
	public WorkItemCollection run(Wiql wiql, String project, int[] ids) {
		List<TfsServer.Item> found = new ArrayList<>();
		for (TfsServer.Item item : server.items()) {
			boolean listed = ids == null;
			for (int i = 0; ids != null && i < ids.length; i++) {
				listed |= ids[i] == item.id;
			}
			if (listed && wiql.matches(f -> server.value(item, f), macros(project))) {
				found.add(item);
			}
		}
		found.sort((a, b) -> wiql.order(f -> server.value(a, f), f -> server.value(b, f)));
		List<WorkItem> items = new ArrayList<>();
		for (TfsServer.Item item : found) {
			items.add(getWorkItemByID(item.id));
		}
		return new WorkItemCollection(items);
	}

	/**
	 * Evaluates a link statement (stand-in internals): for each source with matching links, a top row
	 * (source 0) and one row per link; link queries answer as MODE(MustContain).
	 */
	public List<WorkItemLinkInfo> runLinks(Wiql wiql, String project) {
		List<TfsServer.Item> sources = server.items();
		sources.sort((a, b) -> wiql.order(f -> server.value(a, f), f -> server.value(b, f)));
		List<WorkItemLinkInfo> rows = new ArrayList<>();
		for (TfsServer.Item source : sources) {
			List<WorkItemLinkInfo> links = new ArrayList<>();
			for (TfsServer.LinkRec link : source.links) {
				TfsServer.Item target = server.item(link.target);
				if (link.kind != 'R' || target == null) {
					continue;
				}
				Function<String, Object> lookup = f -> f.startsWith("Target.") ? server.value(target, f.substring(7)) //$NON-NLS-1$
						: f.equalsIgnoreCase("System.Links.LinkType") ? server.endName(link.typeId) //$NON-NLS-1$
								: server.value(source, f.startsWith("Source.") ? f.substring(7) : f); //$NON-NLS-1$
				if (wiql.matches(lookup, macros(project))) {
					links.add(new WorkItemLinkInfo(source.id, target.id, link.typeId));
				}
			}
			if (!links.isEmpty()) {
				rows.add(new WorkItemLinkInfo(0, source.id, 0));
				rows.addAll(links);
			}
		}
		return rows;
	}
}
