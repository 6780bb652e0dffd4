/*
 * Stand-in for the IBM RTC plain-Java client SDK: the in-memory RTC server behind it. One server per URL of a
 * local host, kept for the life of the JVM and started from the seed file seed.txt of this bundle (or the file the
 * system property com.selvovo.stubs.rtc.seed names): users, enumerations, attributes, workflows, work item types and
 * project areas with their teams, categories, iterations, deliverables and stored queries. Work items, comments,
 * links and attachments are made by clients.
 */
package com.selvovo.stubs.rtc;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.transport.client.AuthenticationException;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;

public final class RtcServer {

	/** System property naming another seed file. */
	public static final String SEED_PROPERTY = "com.selvovo.stubs.rtc.seed";

	private static final Map<String, RtcServer> SERVERS = new HashMap<String, RtcServer>();

	private static final String ATTACHMENT_LINK = "com.ibm.team.workitem.linktype.attachment";

	private final String url;

	private String version;

	/** Every item but work items, by UUID. */
	private final Map<UUID, IItem> items = new HashMap<UUID, IItem>();

	private final Map<UUID, WorkItem> workItems = new LinkedHashMap<UUID, WorkItem>();

	private final List<Model.Link> links = new ArrayList<Model.Link>();

	private final Map<String, Model.Contributor> users = new LinkedHashMap<String, Model.Contributor>();

	private final Map<String, Model.Enumeration> enumerations = new HashMap<String, Model.Enumeration>();

	private final Map<String, Model.Attribute> attributes = new LinkedHashMap<String, Model.Attribute>();

	private final Map<String, Model.Workflow> workflows = new HashMap<String, Model.Workflow>();

	private final Map<String, List<String>> typeDefinitions = new HashMap<String, List<String>>();

	private final List<Model.ProjectArea> areas = new ArrayList<Model.ProjectArea>();

	/** The null values of category, iteration and deliverable attributes. */
	private final Model.Category unassignedCategory;

	private final Model.Iteration unassignedIteration;

	private final Model.Deliverable unassignedDeliverable;

	private int nextId = 1;

	private long lastModified;

	private RtcServer(String url) {
		this.url = url;
		unassignedCategory = put(new Model.Category(this, "Unassigned"));
		unassignedIteration = put(new Model.Iteration(this, "", "Unassigned"));
		unassignedDeliverable = put(new Model.Deliverable(this, "Unassigned"));
		String seed = System.getProperty(SEED_PROPERTY);
		try (InputStream in = seed != null ? new FileInputStream(seed) : RtcServer.class.getResourceAsStream("seed.txt")) {
			load(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("Could not read the RTC seed " + (seed != null ? seed : "seed.txt"), e);
		}
	}

	/** The key of a URL: without trailing slash, host in lower case; IllegalArgumentException if not http(s). */
	static String key(String url) {
		URI uri = URI.create(url);
		if (uri.getHost() == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
			throw new IllegalArgumentException("Not a repository URL: " + url);
		}
		String key = url.replaceFirst("/+$", "");
		return key.replace(uri.getHost(), uri.getHost().toLowerCase());
	}

	/** The server at that URL, null when its host is not this machine. */
	static synchronized RtcServer get(String url) {
		String host = URI.create(url).getHost().toLowerCase();
		if (!host.equals("localhost") && !host.equals("127.0.0.1")) {
			return null;
		}
		return SERVERS.computeIfAbsent(key(url), RtcServer::new);
	}

	public String getUrl() {
		return url;
	}

	public String getVersion() {
		return version;
	}

	/** A UUID derived from the key, or a random one for a null key. */
	UUID uuid(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					(key != null ? key : java.util.UUID.randomUUID().toString()).getBytes(StandardCharsets.UTF_8));
			return UUID.valueOf("_" + Base64.getUrlEncoder().encodeToString(digest).substring(0, 22));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private <T extends IItem> T put(T item) {
		items.put(item.getItemId(), item);
		return item;
	}

	// ---- answers

	synchronized Model.Contributor authenticate(String userId, String password) throws TeamRepositoryException {
		Model.Contributor user = users.get(userId);
		if (user == null || user.archived || "-".equals(user.password) || !user.password.equals(password)) {
			throw new AuthenticationException("Invalid user ID or password for " + url);
		}
		return user;
	}

	synchronized Model.Contributor contributor(String userId) throws TeamRepositoryException {
		Model.Contributor user = users.get(userId);
		if (user == null) {
			throw new ItemNotFoundException("No contributor with user ID " + userId);
		}
		return user;
	}

	/** The item (a copy for work items). */
	synchronized IItem fetch(UUID id) throws TeamRepositoryException {
		IItem item = fetchOrNull(id);
		if (item == null) {
			throw new ItemNotFoundException("Item " + id + " not found");
		}
		return item;
	}

	synchronized IItem fetchOrNull(UUID id) {
		WorkItem workItem = workItems.get(id);
		return workItem != null ? workItem.copy() : items.get(id);
	}

	synchronized WorkItem findWorkItem(int id) {
		for (WorkItem workItem : workItems.values()) {
			if (workItem.getId() == id) {
				return workItem.copy();
			}
		}
		return null;
	}

	synchronized List<IAttribute> builtInAttributes() {
		List<IAttribute> builtIn = new ArrayList<IAttribute>();
		for (Model.Attribute attribute : attributes.values()) {
			if (attribute.builtIn) {
				builtIn.add(attribute);
			}
		}
		return builtIn;
	}

	synchronized List<Model.ProjectArea> areas() {
		return new ArrayList<Model.ProjectArea>(areas);
	}

	/** The enumeration an attribute type names ("enumerationList$id" for a list of id), or null. */
	synchronized Model.Enumeration enumeration(String type) {
		return enumerations.get(type.startsWith("enumerationList$") ? type.substring(16) : type);
	}

	/** The value of an attribute that is not set. */
	public Object nullValue(Model.Attribute attribute) {
		switch (attribute.type) {
		case "contributor":
			return users.get("unassigned");
		case "category":
			return unassignedCategory;
		case "interval":
		case "iteration":
			return unassignedIteration;
		case "deliverable":
			return unassignedDeliverable;
		case "html":
		case "mediumHtml":
		case "string":
		case "smallString":
		case "mediumString":
			return "";
		case "boolean":
			return Boolean.FALSE;
		case "tags":
			return Collections.emptyList();
		default:
			if (attribute.type.startsWith("enumerationList")) {
				return Collections.emptyList();
			}
			Model.Enumeration enumeration = enumeration(attribute.type);
			return enumeration == null ? null : enumeration.literals.get(0).getIdentifier2();
		}
	}

	synchronized List<ILink> links(String linkType, UUID source) {
		List<ILink> found = new ArrayList<ILink>();
		for (Model.Link link : links) {
			if (link.type.equals(linkType) && ((Handle) link.source.resolve()).getItemId().equals(source)) {
				found.add(link);
			}
		}
		return found;
	}

	/** The work items of the query's project area whose values meet all its conditions. */
	synchronized List<WorkItem> query(Model.QueryDescriptor query) {
		List<WorkItem> found = new ArrayList<WorkItem>();
		for (WorkItem workItem : workItems.values()) {
			boolean match = workItem.getProjectArea().equals(query.projectArea);
			for (Map.Entry<String, String> condition : query.conditions.entrySet()) {
				Model.Attribute attribute = attributes.get(condition.getKey());
				Object value = attribute == null ? workItem.getValues().get(condition.getKey())
						: workItem.getValue(attribute);
				Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList(value);
				boolean any = false;
				for (Object v : values) {
					any |= text(v).equals(condition.getValue());
				}
				match &= any;
			}
			if (match) {
				found.add(workItem.copy());
			}
		}
		return found;
	}

	/** How a value reads in a query condition: user id, item name, literal id or text. */
	private String text(Object value) {
		if (value instanceof Handle) {
			Object item = items.get(((Handle) value).getItemId());
			if (item instanceof Model.Contributor) {
				return ((Model.Contributor) item).userId;
			} else if (item instanceof Model.Category) {
				return ((Model.Category) item).path;
			} else if (item instanceof Model.Iteration) {
				return ((Model.Iteration) item).name;
			} else if (item instanceof Model.Deliverable) {
				return ((Model.Deliverable) item).name;
			} else if (item instanceof Model.ProjectArea) {
				return ((Model.ProjectArea) item).name;
			}
			return ((Handle) value).getItemId().getUuidValue();
		}
		return value == null ? "" : value.toString();
	}

	// ---- changes

	/** A new, unsaved work item of the type, in the type's project area, in the workflow's initial state. */
	public synchronized WorkItem newWorkItem(Model.Type type) {
		WorkItem workItem = new WorkItem(this, uuid(null), type, new HashMap<String, Object>(), new Model.Comments());
		Map<String, Object> values = workItem.getValues();
		values.put(IItem.ITEM_ID_PROPERTY, workItem.getItemId());
		values.put(IItem.CONTEXT_ID_PROPERTY, workItem.getItemId());
		values.put(IWorkItem.PROJECT_AREA_PROPERTY, type.projectArea);
		values.put(IWorkItem.TYPE_PROPERTY, type.id);
		values.put(IWorkItem.STATE_PROPERTY, type.workflow.initial);
		return workItem;
	}

	/**
	 * Saves a work item: checks that nobody saved it since it was fetched, that referenced items exist and that
	 * state and resolution belong to the workflow; sets id, creator and creation date of a new item, modified and
	 * modifiedBy, resolver and resolution date on entering a closed state; keeps appended comments and applies the
	 * link changes.
	 */
	public synchronized void save(Session session, WorkItem copy, boolean isNew, List<IEndPointDescriptor> ends,
			List<IReference> added, List<IReference> removed) throws TeamRepositoryException {
		UUID id = copy.getItemId();
		WorkItem current = workItems.get(id);
		if (!isNew && current == null) {
			throw new ItemNotFoundException("Work item " + id + " not found");
		}
		if (!isNew && !current.modified().equals(copy.modified())) {
			throw new StaleDataException();
		}
		Map<String, Object> values = copy.getValues();
		for (Object value : values.values()) {
			if (value instanceof Handle && fetchOrNull(((Handle) value).getItemId()) == null) {
				throw new ItemNotFoundException("Item " + value + " not found");
			}
		}
		Model.Workflow workflow = copy.getType().workflow;
		String state = (String) values.get(IWorkItem.STATE_PROPERTY);
		Model.State stateInfo = workflow.states.get(state);
		if (stateInfo == null) {
			throw new TeamRepositoryException("State " + state + " is not in the workflow");
		}
		Object resolution = values.get(IWorkItem.RESOLUTION_PROPERTY);
		if (resolution != null && !"".equals(resolution) && !stateInfo.resolutions.contains(resolution)) {
			throw new TeamRepositoryException("Resolution " + resolution + " is not valid in state " + state);
		}
		Timestamp now = new Timestamp(Math.max(System.currentTimeMillis(), lastModified + 1));
		lastModified = now.getTime();
		Model.Contributor user = session.user();
		if (isNew) {
			values.put(IWorkItem.ID_PROPERTY, nextId++);
			values.put(IWorkItem.CREATOR_PROPERTY, user);
			values.put(IWorkItem.CREATION_DATE_PROPERTY, now);
		}
		values.put(IItem.MODIFIED_PROPERTY, now);
		values.put(IWorkItem.MODIFIED_BY_PROPERTY, user);
		boolean wasClosed = !isNew && workflow.isClosed((String) current.getValues().get(IWorkItem.STATE_PROPERTY));
		if (!workflow.isClosed(state)) {
			values.remove(IWorkItem.RESOLVER_PROPERTY);
			values.remove(IWorkItem.RESOLUTION_DATE_PROPERTY);
		} else if (!wasClosed) {
			values.put(IWorkItem.RESOLVER_PROPERTY, user);
			values.put(IWorkItem.RESOLUTION_DATE_PROPERTY, now);
		}
		Model.Comments comments = copy.comments();
		for (Object comment : comments.appended) {
			Model.Comment appended = (Model.Comment) comment;
			comments.saved.add(new Model.Comment(appended.creator, now, appended.text));
		}
		comments.appended.clear();
		workItems.put(id, copy.copy());
		IReference source = IReferenceFactory.INSTANCE.createReferenceToItem(copy);
		for (IReference reference : removed) {
			links.removeIf(link -> link.source.equals(source) && link.target.equals(reference));
		}
		for (int i = 0; i < added.size(); i++) {
			links.add(new Model.Link(ends.get(i).getLinkTypeId(), source, added.get(i)));
		}
	}

	synchronized Model.Attachment addAttachment(Model.Attachment attachment) {
		return put(attachment);
	}

	/** Deletes a work item, its links and its attachments. */
	synchronized void delete(UUID id) throws TeamRepositoryException {
		if (workItems.remove(id) == null) {
			throw new ItemNotFoundException("Work item " + id + " not found");
		}
		for (ILink link : links(ATTACHMENT_LINK, id)) {
			items.remove(((Handle) link.getTargetRef().resolve()).getItemId());
		}
		links.removeIf(link -> ((Handle) link.source.resolve()).getItemId().equals(id));
	}

	// ---- seed

	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	private void load(BufferedReader reader) throws IOException {
		Model.Workflow workflow = null;
		Model.ProjectArea area = null;
		String line;
		while ((line = reader.readLine()) != null) {
			List<String> t = new ArrayList<String>();
			Matcher m = TOKEN.matcher(line.trim());
			while (m.find()) {
				t.add(m.group(1) != null ? m.group(1) : m.group(2));
			}
			if (t.isEmpty() || t.get(0).startsWith("#")) {
				continue;
			}
			List<String> rest = t.subList(1, t.size());
			switch (t.get(0)) {
			case "version":
				version = String.join(" ", rest);
				break;
			case "user":
				Model.Contributor user = new Model.Contributor(this, t.get(1), t.get(2), t.get(3), rest.contains("archived"));
				users.put(user.userId, put(user));
				break;
			case "enum":
				Model.Enumeration enumeration = new Model.Enumeration();
				for (int i = 2; i + 1 < t.size(); i += 2) {
					enumeration.literals.add(new Model.Literal(t.get(i), t.get(i + 1)));
				}
				enumerations.put(t.get(1), enumeration);
				break;
			case "attribute":
				Model.Attribute attribute = new Model.Attribute(this, t.get(1), t.get(2), t.get(3), t.subList(4, t.size()));
				attributes.put(attribute.id, put(attribute));
				break;
			case "workflow":
				workflow = new Model.Workflow(t.get(2));
				workflows.put(t.get(1), workflow);
				break;
			case "state":
				workflow.states.put(t.get(1), new Model.State(t.get(1), t.get(2), t.get(3), t.subList(4, t.size())));
				break;
			case "resolution":
				workflow.resolutions.put(t.get(1), t.get(2));
				break;
			case "type":
				typeDefinitions.put(t.get(1), rest);
				break;
			case "project":
				area = put(new Model.ProjectArea(this, t.get(1)));
				for (String member : t.subList(2, t.size())) {
					area.members.add(users.get(member));
				}
				areas.add(area);
				break;
			case "types":
				for (String id : rest) {
					List<String> d = typeDefinitions.get(id);
					Model.Type type = new Model.Type(id, d.get(1), workflows.get(d.get(2)), area);
					for (String custom : d.subList(3, d.size())) {
						type.custom.add(attributes.get(custom));
					}
					area.types.put(id, type);
				}
				break;
			case "team":
				Model.TeamArea team = put(new Model.TeamArea(this, t.get(1)));
				for (String member : t.subList(2, t.size())) {
					team.members.add(users.get(member));
				}
				area.teams.add(team);
				break;
			case "category":
				area.categories.add(put(new Model.Category(this, t.get(1))));
				break;
			case "devline":
				Model.DevLine devLine = put(new Model.DevLine(this, t.get(1)));
				Map<String, Model.Iteration> byPath = new HashMap<String, Model.Iteration>();
				for (String path : t.subList(2, t.size())) {
					Model.Iteration iteration = put(new Model.Iteration(this, t.get(1) + "/" + path,
							path.substring(path.lastIndexOf('/') + 1)));
					byPath.put(path, iteration);
					Model.Iteration parent = byPath.get(path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "");
					(parent == null ? devLine.iterations : parent.children).add(iteration);
				}
				area.lines.add(devLine);
				break;
			case "deliverable":
				area.deliverables.add(put(new Model.Deliverable(this, t.get(1))));
				break;
			case "checkbox":
				if (area.presentations == null) {
					area.presentations = new Model.Elem().add(new Model.Elem("id", "com.ibm.team.workitem.section.details"));
				}
				area.presentations.children.get(0).add(new Model.Elem("attributeId", t.get(1), "kind",
						"com.ibm.team.workitem.kind.list.checkbox").add(new Model.Elem("key", "enumeration", "value", t.get(2))));
				break;
			case "query":
				Model.QueryDescriptor query = put(new Model.QueryDescriptor(this, area, t.get(1),
						"-".equals(t.get(2)) ? null : users.get(t.get(2))));
				for (String condition : t.subList(3, t.size())) {
					query.conditions.put(condition.substring(0, condition.indexOf('=')),
							condition.substring(condition.indexOf('=') + 1));
				}
				area.queries.add(query);
				break;
			default:
				throw new IllegalArgumentException("Unknown seed line: " + line);
			}
		}
	}
}
