/*
 * Stand-in for a Team Foundation Server: the in-memory server that answers the stand-in TFS SDK
 * (com.microsoft.tfs.*) of this bundle. Not the real server.
 */
package com.selvovo.stubs.tfs.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.microsoft.tfs.core.clients.workitem.fields.FieldType;
import com.microsoft.tfs.core.exceptions.TECoreException;
import com.microsoft.tfs.core.exceptions.TFSAccessException;
import com.microsoft.tfs.core.exceptions.TFSUnauthorizedException;
import com.microsoft.tfs.core.ws.runtime.exceptions.EndpointNotFoundException;
import com.microsoft.tfs.util.GUID;

/**
 * One project collection kept in memory for the life of the JVM. It is started from the seed file
 * <code>seed/tfs-seed.txt</code> of this bundle, or from the file named by the system property
 * <code>com.selvovo.stubs.tfs.seed</code>. The seed holds configuration and users only: work items
 * are created through the client.
 */
public class TfsServer {

	public static final String SEED_PROPERTY = "com.selvovo.stubs.tfs.seed"; //$NON-NLS-1$

	public static final String SERVICE_PATH = "/Services/v3.0/LocationService.asmx"; //$NON-NLS-1$

	private static Map<String, TfsServer> servers;

	public static class User {
		public String sid, uniqueName, displayName, password;

		public boolean readOnly;
	}

	public static class Group {
		public String sid, name;

		public List<String> members = new ArrayList<>();
	}

	public static class FieldDef {
		public String ref, name, dflt;

		public FieldType type;

		public boolean readOnly, required;

		public List<String> values = new ArrayList<>();
	}

	public static class FormNode {
		public String kind, field;

		public List<FormNode> children = new ArrayList<>();
	}

	public static class TypeDef {
		public String name, initialState;

		public List<String> fields = new ArrayList<>();

		public Map<String, List<String>> transitions = new HashMap<>();

		public FormNode form;
	}

	public static class ProjectDef {
		public String name;

		public GUID guid;

		public List<String> types = new ArrayList<>();
	}

	public static class LinkTypeDef {
		public String ref, forwardName, reverseName;

		public int forwardId, reverseId;
	}

	public static class QueryDef {
		public String project, folder, name, text, ownerSid;

		public GUID guid;
	}

	/** A link held by a work item: R related, H hyperlink, E external (artifact). */
	public static class LinkRec {
		public char kind;

		public int target, typeId;

		public String location, comment;

		public boolean same(LinkRec o) {
			return kind == o.kind && target == o.target && typeId == o.typeId
					&& (location == null ? o.location == null : location.equalsIgnoreCase(o.location));
		}
	}

	public static class AttRec {
		public int fileId;

		public String name, comment;

		public byte[] content;

		public Date added;
	}

	public static class Item {
		public int id;

		public String project, type;

		public List<Map<String, Object>> revisions = new ArrayList<>();

		public List<LinkRec> links = new ArrayList<>();

		public List<AttRec> attachments = new ArrayList<>();

		public Map<String, Object> current() {
			return revisions.get(revisions.size() - 1);
		}
	}

	public String url, collectionName, version;

	public final Map<String, User> users = new LinkedHashMap<>();

	public final Map<String, Group> groups = new LinkedHashMap<>();

	public final Map<String, FieldDef> fields = new LinkedHashMap<>();

	public final Map<String, TypeDef> types = new LinkedHashMap<>();

	public final Map<String, ProjectDef> projects = new LinkedHashMap<>();

	public final List<LinkTypeDef> linkTypes = new ArrayList<>();

	public final List<QueryDef> queries = new ArrayList<>();

	private final Map<Integer, Item> items = new TreeMap<>();

	private int nextId = 1, nextFileId = 1;

	private long lastTime;

	/**
	 * The server that answers at the given location (collection URL, with or without the service
	 * path), or an exception as a client gets when nothing answers there.
	 */
	public static synchronized TfsServer at(String location) {
		if (servers == null) {
			servers = new HashMap<>();
			TfsServer server = new TfsServer();
			server.load();
			servers.put(key(server.url), server);
		}
		TfsServer server = servers.get(key(location));
		if (server == null) {
			throw new TECoreException("No Team Foundation Server at " + location, //$NON-NLS-1$
					new EndpointNotFoundException(location));
		}
		return server;
	}

	private static String key(String location) {
		String k = location.trim();
		if (k.toLowerCase(Locale.ENGLISH).endsWith(SERVICE_PATH.toLowerCase(Locale.ENGLISH))) {
			k = k.substring(0, k.length() - SERVICE_PATH.length());
		}
		while (k.endsWith("/")) { //$NON-NLS-1$
			k = k.substring(0, k.length() - 1);
		}
		return k.toLowerCase(Locale.ENGLISH);
	}

	/** Checks a user name (with or without domain) and password. */
	public synchronized User authenticate(String userName, String password) {
		if (userName != null) {
			for (User user : users.values()) {
				String bare = user.uniqueName.substring(user.uniqueName.indexOf('\\') + 1);
				if ((user.uniqueName.equalsIgnoreCase(userName) || bare.equalsIgnoreCase(userName))
						&& user.password.equals(password)) {
					return user;
				}
			}
		}
		throw new TFSUnauthorizedException("TF30063: You are not authorized to access " + url); //$NON-NLS-1$
	}

	public synchronized User userBySid(String sid) {
		return users.get(sid);
	}

	public List<String> userDisplayNames() {
		List<String> names = new ArrayList<>();
		for (User user : users.values()) {
			names.add(user.displayName);
		}
		return names;
	}

	public synchronized Item item(int id) {
		return items.get(id);
	}

	public synchronized List<Item> items() {
		return new ArrayList<>(items.values());
	}

	public LinkTypeDef linkTypeOfEnd(int endId) {
		for (LinkTypeDef type : linkTypes) {
			if (type.forwardId == endId || type.reverseId == endId) {
				return type;
			}
		}
		return null;
	}

	/** The end id seen from the target of a link made with the given end. */
	public int oppositeEnd(int endId) {
		LinkTypeDef type = linkTypeOfEnd(endId);
		if (type == null) {
			return endId;
		}
		return type.forwardId == endId ? type.reverseId : type.forwardId;
	}

	/**
	 * Saves a new revision of a work item (id 0 creates one). Values hold the changed fields; the
	 * server sets id, revision, creator and change stamps, checks the workflow and the links, and
	 * answers the id.
	 */
	public synchronized int save(User user, int id, int baseRevision, String project, String type,
			Map<String, Object> values, List<LinkRec> addLinks, List<LinkRec> removeLinks, List<AttRec> addAttachments) {
		if (user.readOnly) {
			throw new TFSAccessException("TF237111: " + user.displayName //$NON-NLS-1$
					+ " does not have permission to save work items."); //$NON-NLS-1$
		}
		Item item = id == 0 ? new Item() : items.get(id);
		if (item == null) {
			throw new TECoreException("TF26198: The work item " + id + " does not exist."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (id != 0 && baseRevision != item.revisions.size()) {
			throw new TECoreException("TF237079: Work item " + id + " has been changed by someone else."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Map<String, Object> rev = new HashMap<>(id == 0 ? new HashMap<>() : item.current());
		rev.remove("System.History"); //$NON-NLS-1$
		String oldState = id == 0 ? null : (String) rev.get("System.State"); //$NON-NLS-1$
		rev.putAll(values);
		TypeDef typeDef = types.get(id == 0 ? type : item.type);
		String state = (String) rev.get("System.State"); //$NON-NLS-1$
		if (id == 0 ? !typeDef.initialState.equals(state) : !state.equals(oldState)
				&& !typeDef.transitions.getOrDefault(oldState, List.of()).contains(state)) {
			throw new TECoreException("TF237124: State " + state + " is not allowed after " + oldState + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		for (String ref : typeDef.fields) {
			Object value = rev.get(ref);
			FieldDef def = fields.get(ref);
			if (def.required && (value == null || value.toString().length() == 0)) {
				throw new TECoreException("TF26027: The field " + def.name + " cannot be empty."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		List<LinkRec> links = new ArrayList<>(item.links);
		for (LinkRec link : removeLinks) {
			links.removeIf(l -> l.same(link));
		}
		for (LinkRec link : addLinks) {
			for (LinkRec l : links) {
				if (l.same(link)) {
					throw new TECoreException("TF237099: The link already exists."); //$NON-NLS-1$
				}
				if (link.kind == 'R' && link.typeId == -2 && l.kind == 'R' && l.typeId == -2) {
					throw new TECoreException("TF201036: A work item can have only one parent."); //$NON-NLS-1$
				}
			}
			if (link.kind == 'R' && (items.get(link.target) == null || link.target == id)) {
				throw new TECoreException("TF237051: The link target " + link.target + " is not valid."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			links.add(link);
		}
		Date now = new Date(lastTime = Math.max(System.currentTimeMillis(), lastTime + 1));
		if (id == 0) {
			item.id = nextId++;
			item.project = project;
			item.type = type;
			rev.put("System.Id", item.id); //$NON-NLS-1$
			rev.put("System.TeamProject", project); //$NON-NLS-1$
			rev.put("System.WorkItemType", type); //$NON-NLS-1$
			rev.put("System.CreatedBy", user.displayName); //$NON-NLS-1$
			rev.put("System.CreatedDate", now); //$NON-NLS-1$
			items.put(item.id, item);
		}
		rev.put("System.Rev", item.revisions.size() + 1); //$NON-NLS-1$
		rev.put("System.ChangedBy", user.displayName); //$NON-NLS-1$
		rev.put("System.ChangedDate", now); //$NON-NLS-1$
		item.revisions.add(rev);
		for (LinkRec link : removeLinks) {
			if (link.kind == 'R' && items.containsKey(link.target)) {
				items.get(link.target).links.removeIf(l -> l.kind == 'R' && l.target == item.id);
			}
		}
		for (LinkRec link : addLinks) {
			if (link.kind == 'R') {
				LinkRec back = new LinkRec();
				back.kind = 'R';
				back.target = item.id;
				back.typeId = oppositeEnd(link.typeId);
				items.get(link.target).links.add(back);
			}
		}
		item.links = links;
		for (AttRec attachment : addAttachments) {
			attachment.fileId = nextFileId++;
			attachment.added = now;
			item.attachments.add(attachment);
		}
		return item.id;
	}

	public synchronized void delete(User user, int id) {
		if (user.readOnly) {
			throw new TFSAccessException("TF237111: " + user.displayName //$NON-NLS-1$
					+ " does not have permission to delete work items."); //$NON-NLS-1$
		}
		Item item = items.remove(id);
		if (item == null) {
			throw new TECoreException("TF26198: The work item " + id + " does not exist."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (Item other : items.values()) {
			other.links.removeIf(l -> l.kind == 'R' && l.target == id);
		}
	}

	public synchronized AttRec attachment(int fileId) {
		for (Item item : items.values()) {
			for (AttRec attachment : item.attachments) {
				if (attachment.fileId == fileId) {
					return attachment;
				}
			}
		}
		return null;
	}

	/** A field value of the current revision, by reference or friendly name. */
	public Object value(Item item, String field) {
		Map<String, Object> current = item.current();
		if (current.containsKey(field)) {
			return current.get(field);
		}
		for (FieldDef def : fields.values()) {
			if (def.ref.equalsIgnoreCase(field) || def.name.equalsIgnoreCase(field)) {
				return current.get(def.ref);
			}
		}
		return null;
	}

	/** The immutable name of a link type end, e.g. System.LinkTypes.Hierarchy-Forward. */
	public String endName(int endId) {
		LinkTypeDef type = linkTypeOfEnd(endId);
		if (type == null) {
			return null;
		}
		return type.forwardId == type.reverseId ? type.ref
				: type.ref + (type.forwardId == endId ? "-Forward" : "-Reverse"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String attachmentUrl(AttRec attachment) {
		return url + "/WorkItemTracking/v1.0/AttachFileHandler.ashx?FileID=" + attachment.fileId + "&FileName=" //$NON-NLS-1$ //$NON-NLS-2$
				+ attachment.name;
	}

	// ---- seed ----

	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)"); //$NON-NLS-1$

	private void load() {
		String file = System.getProperty(SEED_PROPERTY);
		try (InputStream in = file != null ? new FileInputStream(file)
				: TfsServer.class.getResourceAsStream("/seed/tfs-seed.txt")) { //$NON-NLS-1$
			LineNumberReader reader = new LineNumberReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = reader.readLine()) != null;) {
				List<String> t = new ArrayList<>();
				Matcher m = TOKEN.matcher(line.trim());
				while (m.find()) {
					t.add(m.group(1) != null ? m.group(1) : m.group(2));
				}
				if (!t.isEmpty() && !t.get(0).startsWith("#")) { //$NON-NLS-1$
					try {
						seedLine(t);
					} catch (RuntimeException e) {
						throw new IllegalStateException("Seed line " + reader.getLineNumber() + ": " + line, e); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the TFS seed", e); //$NON-NLS-1$
		}
	}

	private void seedLine(List<String> t) {
		switch (t.get(0)) {
		case "collection": // collection <name> <url> <V1|V3|V5> //$NON-NLS-1$
			collectionName = t.get(1);
			url = t.get(2);
			version = t.get(3);
			break;
		case "user": // user <sid> <DOMAIN\name> <display name> <password> [readonly] //$NON-NLS-1$
			User user = new User();
			user.sid = t.get(1);
			user.uniqueName = t.get(2);
			user.displayName = t.get(3);
			user.password = t.get(4);
			user.readOnly = t.contains("readonly"); //$NON-NLS-1$
			users.put(user.sid, user);
			break;
		case "group": // group <sid> <name> <member sid>... //$NON-NLS-1$
			Group group = new Group();
			group.sid = t.get(1);
			group.name = t.get(2);
			group.members.addAll(t.subList(3, t.size()));
			groups.put(group.sid, group);
			break;
		case "linktype": // linktype <ref> <forward id> <forward name> <reverse id> <reverse name> //$NON-NLS-1$
			LinkTypeDef linkType = new LinkTypeDef();
			linkType.ref = t.get(1);
			linkType.forwardId = Integer.parseInt(t.get(2));
			linkType.forwardName = t.get(3);
			linkType.reverseId = Integer.parseInt(t.get(4));
			linkType.reverseName = t.get(5);
			linkTypes.add(linkType);
			break;
		case "field": // field <ref> <name> <type> [readonly] [required] [values=a,b] [default=x] //$NON-NLS-1$
			FieldDef field = new FieldDef();
			field.ref = t.get(1);
			field.name = t.get(2);
			field.type = FieldType.valueOf(t.get(3));
			for (String option : t.subList(4, t.size())) {
				if (option.startsWith("values=")) { //$NON-NLS-1$
					field.values.addAll(List.of(option.substring(7).split(","))); //$NON-NLS-1$
				} else if (option.startsWith("default=")) { //$NON-NLS-1$
					field.dflt = option.substring(8);
				}
			}
			field.readOnly = t.contains("readonly"); //$NON-NLS-1$
			field.required = t.contains("required"); //$NON-NLS-1$
			fields.put(field.ref, field);
			break;
		case "type": // type <name> <field ref>... //$NON-NLS-1$
			TypeDef type = new TypeDef();
			type.name = t.get(1);
			type.fields.addAll(t.subList(2, t.size()));
			types.put(type.name, type);
			break;
		case "workflow": // workflow <type> <initial state> <from>><to>... //$NON-NLS-1$
			type = types.get(t.get(1));
			type.initialState = t.get(2);
			for (String transition : t.subList(3, t.size())) {
				String[] fromTo = transition.split(">"); //$NON-NLS-1$
				type.transitions.computeIfAbsent(fromTo[0], k -> new ArrayList<>()).add(fromTo[1]);
			}
			break;
		case "form": // form <type> <layout>: Group(Column(ref ...) ...) Control(ref) ref //$NON-NLS-1$
			FormNode root = new FormNode();
			root.kind = "Form"; //$NON-NLS-1$
			parseForm(String.join(" ", t.subList(2, t.size())).replace("(", " ( ").replace(")", " ) ").trim() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					.split("\\s+"), new int[] { 0 }, root); //$NON-NLS-1$
			types.get(t.get(1)).form = root;
			break;
		case "project": // project <name> <guid> <type>... //$NON-NLS-1$
			ProjectDef project = new ProjectDef();
			project.name = t.get(1);
			project.guid = new GUID(t.get(2));
			project.types.addAll(t.subList(3, t.size()));
			projects.put(project.name, project);
			break;
		case "query": // query <project> <folder> <name> <guid> <wiql> [owner sid] //$NON-NLS-1$
			QueryDef query = new QueryDef();
			query.project = t.get(1);
			query.folder = t.get(2);
			query.name = t.get(3);
			query.guid = new GUID(t.get(4));
			query.text = t.get(5);
			query.ownerSid = t.size() > 6 ? t.get(6) : null;
			queries.add(query);
			break;
		default:
			throw new IllegalArgumentException(t.get(0));
		}
	}

	private void parseForm(String[] tokens, int[] pos, FormNode parent) {
		while (pos[0] < tokens.length && !tokens[pos[0]].equals(")")) { //$NON-NLS-1$
			String token = tokens[pos[0]++];
			FormNode node = new FormNode();
			if (pos[0] < tokens.length && tokens[pos[0]].equals("(")) { //$NON-NLS-1$
				pos[0]++;
				node.kind = token;
				if (token.equals("Control")) { //$NON-NLS-1$
					node.field = tokens[pos[0]++];
				} else {
					parseForm(tokens, pos, node);
				}
				pos[0]++; // ")"
			} else {
				node.kind = "Control"; //$NON-NLS-1$
				node.field = token;
			}
			parent.children.add(node);
		}
	}
}
