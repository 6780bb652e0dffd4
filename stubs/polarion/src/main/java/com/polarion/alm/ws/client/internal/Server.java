/*
 * Stand-in part of the Polarion web-service client (com.polarion.alm.ws.client, not served): the in-memory
 * Polarion server one repository URL answers from, started from the seed file of this bundle.
 */
package com.polarion.alm.ws.client.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.types.Time;

import com.polarion.alm.ws.client.types.Revision;
import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.projects.Project;
import com.polarion.alm.ws.client.types.projects.ProjectGroup;
import com.polarion.alm.ws.client.types.projects.User;
import com.polarion.alm.ws.client.types.security.LicenseData;
import com.polarion.alm.ws.client.types.security.ProductLicense;
import com.polarion.alm.ws.client.types.tracker.Approval;
import com.polarion.alm.ws.client.types.tracker.Attachment;
import com.polarion.alm.ws.client.types.tracker.Category;
import com.polarion.alm.ws.client.types.tracker.Comment;
import com.polarion.alm.ws.client.types.tracker.Custom;
import com.polarion.alm.ws.client.types.tracker.CustomField;
import com.polarion.alm.ws.client.types.tracker.CustomFieldType;
import com.polarion.alm.ws.client.types.tracker.EnumCustomFieldType;
import com.polarion.alm.ws.client.types.tracker.EnumOption;
import com.polarion.alm.ws.client.types.tracker.EnumOptionId;
import com.polarion.alm.ws.client.types.tracker.Hyperlink;
import com.polarion.alm.ws.client.types.tracker.LinkedWorkItem;
import com.polarion.alm.ws.client.types.tracker.PlanningConstraint;
import com.polarion.alm.ws.client.types.tracker.PriorityOptionId;
import com.polarion.alm.ws.client.types.tracker.TimePoint;
import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.polarion.alm.ws.client.types.tracker.WorkRecord;
import com.polarion.alm.ws.client.types.tracker.WorkflowAction;

/**
 * One in-memory Polarion server. Its configuration and users come from the seed (the bundle's
 * {@code seed/polarion.seed}, or the file named by the system property {@code polarion.stand-in.seed});
 * work items exist only for the life of the JVM. Faults carry the texts a Polarion server sends.
 */
final class Server {

	static final String AUTHENTICATION_FAILED = "com.polarion.platform.security.AuthenticationFailedException";

	static final String USER_FRIENDLY = "com.polarion.core.util.exceptions.UserFriendlyRuntimeException";

	static final String QUERY_INDEX = "com.polarion.subterra.index.QueryIndexException";

	static final String NO_OBJECT = "java.lang.IllegalArgumentException: objectName is null";

	private static final String ROOT = "subterra:data-service:objects:/default/";

	private static final Map<String, Server> SERVERS = new HashMap<String, Server>();

	private static int serverCount;

	private final int number;

	private final Map<String, String[]> users = new LinkedHashMap<String, String[]>();

	private final Map<String, String> groupParents = new LinkedHashMap<String, String>();

	private final Map<String, Project> projects = new LinkedHashMap<String, Project>();

	private final Map<String, List<EnumOption>> enums = new HashMap<String, List<EnumOption>>();

	private final Map<String, List<CustomFieldType>> fieldTypes = new HashMap<String, List<CustomFieldType>>();

	private final Map<String, List<TimePoint>> timePoints = new HashMap<String, List<TimePoint>>();

	private final Map<String, List<Category>> categories = new HashMap<String, List<Category>>();

	private final List<String[]> actions = new ArrayList<String[]>();

	private final List<Revision> revisions = new ArrayList<Revision>();

	private final Map<String, WorkItem> items = new LinkedHashMap<String, WorkItem>();

	private final Map<String, Integer> counters = new HashMap<String, Integer>();

	private Server(int number) {
		this.number = number;
	}

	/**
	 * The server of a repository URL; the first request to a URL starts it from the seed.
	 */
	static synchronized Server forUrl(String url) throws AxisFault {
		String key = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		Server server = SERVERS.get(key);
		if (server == null) {
			server = new Server(++serverCount);
			String file = System.getProperty("polarion.stand-in.seed");
			try (InputStream in = file != null ? Files.newInputStream(Paths.get(file))
					: Server.class.getResourceAsStream("/seed/polarion.seed")) {
				server.seed(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
			} catch (IOException | RuntimeException | ParseException e) {
				throw new AxisFault("Could not read the seed: " + e, e);
			}
			SERVERS.put(key, server);
		}
		return server;
	}

	static AxisFault fault(String exception, String message) {
		return new AxisFault(exception + ": " + message);
	}

	// ---- seed

	private void seed(BufferedReader reader) throws IOException, ParseException {
		SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd");
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "user":
				users.put(f[1], new String[] { f[2], f[3], f[4] });
				break;
			case "group":
				groupParents.put(f[1], f[3]);
				break;
			case "project":
				projects.put(f[1], new Project(false, ROOT + f[1] + "${Project}" + f[1], f[3], f[1], null, null,
						f[1], f[2], f[4], null, null, f[5].isEmpty() ? null : dates.parse(f[5]), true));
				break;
			case "enum":
				List<EnumOption> options = new ArrayList<EnumOption>();
				for (String option : f[4].split(";")) {
					EnumOption enumOption = new EnumOption();
					enumOption.setId(option.substring(0, option.indexOf('=')));
					enumOption.setName(option.substring(option.indexOf('=') + 1));
					options.add(enumOption);
				}
				enums.put(f[1] + "|" + f[2] + "|" + f[3], options);
				break;
			case "field":
				CustomFieldType type = f[5].contains(":") ? new EnumCustomFieldType() : new CustomFieldType();
				if (type instanceof EnumCustomFieldType) {
					((EnumCustomFieldType) type).setEnumId(f[5].substring(f[5].indexOf(':') + 1));
				}
				type.setId(f[3]);
				type.setName(f[4]);
				type.setType(new QName(f[5].startsWith("multienum:") ? "ArrayOfEnumOptionId"
						: f[5].startsWith("enum:") ? "EnumOptionId" : f[5]));
				type.setRequired(Boolean.parseBoolean(f[6]));
				type.setDescription(f[7].isEmpty() ? null : f[7]);
				fieldTypes.computeIfAbsent(f[1] + "|" + f[2], k -> new ArrayList<CustomFieldType>()).add(type);
				break;
			case "timepoint":
				timePoints.computeIfAbsent(f[1], k -> new ArrayList<TimePoint>()).add(new TimePoint(false,
						ROOT + f[1] + "${TimePoint}" + f[2], f[1], f[2], f[3], null, dates.parse(f[4]), false));
				break;
			case "category":
				categories.computeIfAbsent(f[1], k -> new ArrayList<Category>()).add(new Category(
						ROOT + f[1] + "${Category}" + f[2], f[2], f[3], null, false));
				break;
			case "action":
				actions.add(f);
				break;
			case "revision":
				revisions.add(revision(f[1], f[2], Boolean.parseBoolean(f[3]), f[4]));
				break;
			default:
				throw new IOException("Unknown seed line: " + line);
			}
		}
	}

	private static Revision revision(String name, String author, boolean internal, String message) {
		Revision revision = new Revision();
		revision.setName(name);
		revision.setAuthor(author);
		revision.setInternalCommit(internal);
		revision.setMessage(message);
		return revision;
	}

	// ---- session, projects and licence

	/**
	 * Checks the password of a user; the client identifier {@code #<40 hex>} after the name is dropped.
	 *
	 * @return the id of the user
	 */
	synchronized String logIn(String userName, String password) throws AxisFault {
		String id = userName == null ? "" : userName.replaceFirst("#[0-9a-fA-F]{40}$", "");
		String[] user = users.get(id);
		if (user == null || !user[1].equals(password)) {
			throw fault(AUTHENTICATION_FAILED, "Authentication failed for user '" + id + "'");
		}
		return id;
	}

	/**
	 * The licence, made anew on each call: a licence server stand-in always refuses, so this is a licence with
	 * concurrent seats under a full profile, which the connector never counts as free, whatever the seed says.
	 */
	ProductLicense getProductLicense() {
		ProductLicense licence = new ProductLicense();
		licence.setLicenseProfile("Enterprise");
		licence.setNamedLicenseData(new LicenseData[] { new LicenseData("ALM", 25) });
		licence.setConcurrentLicenseData(new LicenseData[] { new LicenseData("ALM", 5) });
		return licence;
	}

	synchronized Project getProject(String projectId) {
		Project project = projects.get(projectId);
		return project != null ? project
				: new Project(true, ROOT + projectId + "${Project}" + projectId, null, projectId, null, null, null,
						null, null, null, null, null, false);
	}

	synchronized User getUser(String userId) {
		User user = new User();
		user.setId(userId);
		user.setUri("subterra:data-service:objects:/default/${User}" + userId);
		String[] data = users.get(userId);
		user.setUnresolvable(data == null);
		user.setName(data == null ? null : data[0]);
		return user;
	}

	synchronized ProjectGroup getRootProjectGroup() {
		for (Map.Entry<String, String> group : groupParents.entrySet()) {
			if (group.getValue().isEmpty()) {
				ProjectGroup root = new ProjectGroup();
				root.setName(group.getKey());
				root.setUri(ROOT + "${ProjectGroup}" + group.getKey());
				return root;
			}
		}
		return null;
	}

	synchronized Project[] getDeepContainedProjects(String groupUri) {
		String groupId = groupUri.substring(groupUri.lastIndexOf('}') + 1);
		List<Project> contained = new ArrayList<Project>();
		for (Project project : projects.values()) {
			for (String group = project.getGroupUri(); group != null && !group.isEmpty(); group = groupParents
					.get(group)) {
				if (group.equals(groupId)) {
					contained.add(project);
					break;
				}
			}
		}
		return contained.toArray(new Project[0]);
	}

	synchronized User[] getAllowedAssignees(String uri) throws AxisFault {
		item(uri);
		List<User> allowed = new ArrayList<User>();
		for (String id : users.keySet()) {
			allowed.add(getUser(id));
		}
		return allowed.toArray(new User[0]);
	}

	// ---- configuration

	private Project project(String projectId) throws AxisFault {
		Project project = projects.get(projectId);
		if (project == null) {
			throw fault(USER_FRIENDLY, "Project '" + projectId + "' does not exist");
		}
		return project;
	}

	/**
	 * Options of an enumeration: those of the project and type, else of the project for every type, else
	 * of every project for the type, else of every project and type.
	 */
	synchronized EnumOption[] getEnumOptions(String projectId, String enumId, String typeId) throws AxisFault {
		project(projectId);
		List<EnumOption> options = lookup(enums, projectId, typeId == null ? "" : typeId, "|" + enumId);
		if (options == null) {
			throw new AxisFault(NO_OBJECT);
		}
		return options.toArray(new EnumOption[0]);
	}

	private static <T> T lookup(Map<String, T> map, String projectId, String typeId, String suffix) {
		for (String key : new String[] { projectId + "|" + typeId, projectId + "|*", "*|" + typeId, "*|*" }) {
			T value = map.get(key + suffix);
			if (value != null && (!typeId.isEmpty() || !key.endsWith("*"))) {
				return value;
			}
		}
		return null;
	}

	private List<EnumOption> options(String projectId, String typeId, String enumId) {
		List<EnumOption> options = lookup(enums, projectId, typeId, "|" + enumId);
		return options == null ? Collections.<EnumOption> emptyList() : options;
	}

	synchronized CustomFieldType[] getDefinedCustomFieldTypes(String projectId, String typeId) throws AxisFault {
		project(projectId);
		List<CustomFieldType> types = lookup(fieldTypes, projectId, typeId, "");
		return types == null ? new CustomFieldType[0] : types.toArray(new CustomFieldType[0]);
	}

	synchronized TimePoint[] getTimepoints(String projectId) throws AxisFault {
		project(projectId);
		return timePoints.getOrDefault(projectId, Collections.<TimePoint> emptyList()).toArray(new TimePoint[0]);
	}

	synchronized Category[] getCategories(String projectId) throws AxisFault {
		project(projectId);
		return categories.getOrDefault(projectId, Collections.<Category> emptyList()).toArray(new Category[0]);
	}

	// ---- work items

	private WorkItem item(String uri) throws AxisFault {
		WorkItem item = uri == null ? null : items.get(uri);
		if (item == null) {
			throw fault(USER_FRIENDLY, "Work item '" + uri + "' does not exist");
		}
		return item;
	}

	/**
	 * The item, when the user may change work items of its project.
	 */
	private WorkItem writable(String user, WorkItem item) throws AxisFault {
		String projects = users.get(user)[2];
		if (!projects.isEmpty() && !Arrays.asList(projects.split(",")).contains(item.getProject().getId())) {
			throw fault("com.polarion.platform.security.PermissionDeniedException", "User '" + user
					+ "' may not change work items of project '" + item.getProject().getId() + "'");
		}
		return item;
	}

	private EnumOptionId option(String projectId, String typeId, String enumId, EnumOptionId value) throws AxisFault {
		if (value == null || value.getId() == null || value.getId().isEmpty()) {
			return null;
		}
		if (!enumId.equals("priority")) {
			for (EnumOption option : options(projectId, typeId, enumId)) {
				if (option.getId().equals(value.getId())) {
					return new EnumOptionId(value.getId());
				}
			}
			throw fault(USER_FRIENDLY, "'" + value.getId() + "' is not an option of " + enumId);
		}
		try {
			Float.parseFloat(value.getId());
		} catch (NumberFormatException e) {
			throw fault(USER_FRIENDLY, "Priority '" + value.getId() + "' is not a number");
		}
		return new PriorityOptionId(value.getId());
	}

	synchronized String createWorkItem(String user, WorkItem bean) throws AxisFault {
		Project project = project(bean.getProject() == null ? null : bean.getProject().getId());
		String typeId = bean.getType() == null ? null : bean.getType().getId();
		if (option(project.getId(), "", "type", bean.getType()) == null) {
			throw fault(USER_FRIENDLY, "The work item type is required");
		}
		WorkItem probe = new WorkItem();
		probe.setProject(project);
		writable(user, probe);
		int number = counters.merge(project.getId(), 1, Integer::sum);
		WorkItem item = new WorkItem();
		item.setId(project.getTrackerPrefix() + "-" + number);
		item.setUri(ROOT + project.getId() + "${WorkItem}" + item.getId());
		item.setProject(project);
		item.setType(new EnumOptionId(typeId));
		List<EnumOption> statuses = options(project.getId(), typeId, "status");
		item.setStatus(statuses.isEmpty() ? null : new EnumOptionId(statuses.get(0).getId()));
		item.setAuthor(getUser(user));
		item.setCreated(Calendar.getInstance());
		items.put(item.getUri(), item);
		apply(user, item, bean, "Created");
		return item.getUri();
	}

	synchronized void updateWorkItem(String user, WorkItem bean) throws AxisFault {
		apply(user, writable(user, item(bean.getUri())), bean, "Updated");
	}

	/**
	 * Copies the fields of the bean that are set (not null) to the item and records a revision.
	 */
	private void apply(String user, WorkItem item, WorkItem bean, String verb) throws AxisFault {
		String projectId = item.getProject().getId(), typeId = item.getType().getId();
		List<String> changed = new ArrayList<String>();
		if (bean.getTitle() != null) {
			item.setTitle(bean.getTitle());
			changed.add("title");
		}
		if (bean.getDescription() != null) {
			item.setDescription(bean.getDescription());
			changed.add("description");
		}
		if (bean.getSeverity() != null) {
			item.setSeverity(option(projectId, typeId, "severity", bean.getSeverity()));
			changed.add("severity");
		}
		if (bean.getPriority() != null) {
			item.setPriority((PriorityOptionId) option(projectId, typeId, "priority", bean.getPriority()));
			changed.add("priority");
		}
		if (bean.getResolution() != null) {
			item.setResolution(option(projectId, typeId, "resolution", bean.getResolution()));
			changed.add("resolution");
		}
		if (bean.getTimePoint() != null) {
			TimePoint found = null;
			for (TimePoint timePoint : timePoints.getOrDefault(projectId, Collections.<TimePoint> emptyList())) {
				found = timePoint.getId().equals(bean.getTimePoint().getId()) ? timePoint : found;
			}
			if (found == null) {
				throw fault(USER_FRIENDLY, "Time point '" + bean.getTimePoint().getId() + "' does not exist");
			}
			item.setTimePoint(found);
			changed.add("timePoint");
		}
		if (bean.getDueDate() != null) {
			item.setDueDate(bean.getDueDate());
			changed.add("dueDate");
		}
		if (bean.getInitialEstimate() != null) {
			item.setInitialEstimate(duration(bean.getInitialEstimate()));
			changed.add("initialEstimate");
		}
		if (bean.getRemainingEstimate() != null) {
			item.setRemainingEstimate(duration(bean.getRemainingEstimate()));
			changed.add("remainingEstimate");
		}
		if (bean.getTimeSpent() != null) {
			item.setTimeSpent(duration(bean.getTimeSpent()));
			changed.add("timeSpent");
		}
		touch(user, item, verb + " " + String.join(", ", changed));
	}

	/**
	 * Checks a duration such as "1d 2h 30m", "1 1/2h" or "10": numbers, each with an optional decimal or fraction
	 * and an optional unit; empty clears it.
	 */
	private static String duration(String text) throws AxisFault {
		if (!text.trim().matches("(\\d++(\\.\\d++|/\\d++)?\\s*+[wdhm]?\\s*+)*+")) {
			throw fault(USER_FRIENDLY, "'" + text + "' is not a duration");
		}
		return text.trim().isEmpty() ? null : text.trim();
	}

	/** Marks the item changed by the user and records a revision for the change. */
	private void touch(String user, WorkItem item, String change) {
		Calendar now = Calendar.getInstance();
		if (item.getUpdated() != null && !now.after(item.getUpdated())) {
			now.setTimeInMillis(item.getUpdated().getTimeInMillis() + 1);
		}
		item.setUpdated(now);
		revisions.add(revision(String.valueOf(revisions.size() + 1), user, true, item.getId() + ": " + change));
	}

	/**
	 * The item with only the named fields; {@code uri} always, the part before the first dot of each name.
	 */
	synchronized WorkItem getWorkItem(String uri, String[] fields) throws AxisFault {
		return copy(item(uri), fields);
	}

	private static WorkItem copy(WorkItem item, String[] fields) {
		WorkItem copy = new WorkItem();
		copy.setUri(item.getUri());
		List<String> names = new ArrayList<String>();
		for (String field : fields == null ? new String[0] : fields) {
			names.add(field.contains(".") ? field.substring(0, field.indexOf('.')) : field);
		}
		List<Custom> customs = new ArrayList<Custom>();
		for (Custom custom : item.getCustomFields() == null ? new Custom[0] : item.getCustomFields()) {
			if (Arrays.asList(fields == null ? new String[0] : fields).contains("customFields." + custom.getKey())) {
				customs.add(custom);
			}
		}
		copy.setCustomFields(customs.isEmpty() ? null : customs.toArray(new Custom[0]));
		for (java.lang.reflect.Method getter : WorkItem.class.getMethods()) {
			String name = getter.getName();
			if (name.startsWith("get") && name.length() > 3 && !name.equals("getClass")
					&& !name.equals("getCustomFields")) {
				String field = Character.toLowerCase(name.charAt(3)) + name.substring(4);
				if (names.contains(field)) {
					try {
						WorkItem.class.getMethod("set" + name.substring(3), getter.getReturnType()).invoke(copy,
								getter.invoke(item));
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return copy;
	}

	synchronized WorkItem[] queryWorkItems(String query, String sort, String[] fields) throws AxisFault {
		// Query covers only terms, phrases, prefixes, brackets and AND, OR and NOT. A Polarion
		// server parses the full Lucene syntax. Here, range, fuzzy or boosted terms such as
		// created:[a TO b], word~ or word^2 are read as plain words, so they match differently.
		Query parsed = parse(query);
		List<WorkItem> found = new ArrayList<WorkItem>();
		for (WorkItem item : items.values()) {
			if (parsed.matches(field -> values(item, field))) {
				found.add(item);
			}
		}
		found.sort(order(sort, this::values));
		List<WorkItem> result = new ArrayList<WorkItem>();
		for (WorkItem item : found) {
			result.add(copy(item, fields));
		}
		return result.toArray(new WorkItem[0]);
	}

	private static Query parse(String query) throws AxisFault {
		try {
			return new Query(query);
		} catch (IllegalArgumentException e) {
			throw fault(QUERY_INDEX, "Cannot parse '" + query + "': " + e.getMessage());
		}
	}

	private static <T> Comparator<T> order(String sort, java.util.function.BiFunction<T, String, List<String>> values) {
		boolean descending = sort != null && sort.startsWith("~");
		String field = sort == null ? "" : descending ? sort.substring(1) : sort;
		Comparator<T> order = Comparator.comparing(item -> {
			List<String> list = values.apply(item, field);
			String value = list.isEmpty() ? "" : list.get(0);
			// numbers in the value compare by their size: "EL-2" before "EL-10"
			return value.replaceAll("\\d+", "") + String.format("%020d", value.replaceAll("\\D", "").isEmpty()
					|| value.replaceAll("\\D", "").length() > 18 ? 0 : Long.parseLong(value.replaceAll("\\D", "")));
		});
		return descending ? order.reversed() : order;
	}

	/** The values a query field has on a work item. */
	private List<String> values(WorkItem item, String field) {
		List<String> values = new ArrayList<String>();
		switch (field) {
		case Query.FULL_TEXT:
			values.add(item.getId());
			add(values, item.getTitle());
			add(values, item.getDescription() == null ? null : item.getDescription().getContent());
			values.addAll(values(item, "comments.text"));
			return values;
		case "id":
			add(values, item.getId());
			break;
		case "title":
			add(values, item.getTitle());
			break;
		case "description":
			add(values, item.getDescription() == null ? null : item.getDescription().getContent());
			break;
		case "comments.text":
			for (Comment comment : item.getComments() == null ? new Comment[0] : item.getComments()) {
				add(values, comment.getText().getContent());
			}
			break;
		case "project":
		case "project.id":
			add(values, item.getProject().getId());
			break;
		case "type":
		case "status":
		case "severity":
		case "priority":
		case "resolution":
			EnumOptionId option = (EnumOptionId) invoke(item, field);
			add(values, option == null ? null : option.getId());
			break;
		case "timePoint":
		case "timePoint.id":
			add(values, item.getTimePoint() == null ? null : item.getTimePoint().getId());
			break;
		case "author":
		case "author.id":
			add(values, item.getAuthor().getId());
			break;
		case "assignee":
		case "assignee.id":
			for (User user : item.getAssignee() == null ? new User[0] : item.getAssignee()) {
				add(values, user.getId());
			}
			break;
		case "categories":
		case "categories.id":
			for (Category category : item.getCategories() == null ? new Category[0] : item.getCategories()) {
				add(values, category.getId());
			}
			break;
		default:
			for (Custom custom : item.getCustomFields() == null ? new Custom[0] : item.getCustomFields()) {
				if (custom.getKey().equals(field)) {
					Object value = custom.getValue();
					if (value instanceof EnumOptionId[]) {
						for (EnumOptionId id : (EnumOptionId[]) value) {
							add(values, id.getId());
						}
					} else {
						add(values, value instanceof EnumOptionId ? ((EnumOptionId) value).getId()
								: value instanceof Text ? ((Text) value).getContent() : String.valueOf(value));
					}
				}
			}
		}
		return values;
	}

	private static Object invoke(Object bean, String property) {
		try {
			return bean.getClass().getMethod("get" + Character.toUpperCase(property.charAt(0)) + property.substring(1))
					.invoke(bean);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void add(List<String> values, String value) {
		if (value != null && !value.isEmpty()) {
			values.add(value);
		}
	}

	// ---- custom fields

	synchronized String[] getCustomFieldKeys(String uri) throws AxisFault {
		WorkItem item = item(uri);
		List<String> keys = new ArrayList<String>();
		for (CustomFieldType type : getDefinedCustomFieldTypes(item.getProject().getId(), item.getType().getId())) {
			keys.add(type.getId());
		}
		return keys.toArray(new String[0]);
	}

	/**
	 * Stores a custom field value in the type of its definition; an empty value clears the field.
	 */
	synchronized void setCustomField(String user, CustomField field) throws AxisFault {
		WorkItem item = writable(user, item(field.getParentItemURI()));
		CustomFieldType type = null;
		for (CustomFieldType defined : getDefinedCustomFieldTypes(item.getProject().getId(), item.getType().getId())) {
			type = defined.getId().equals(field.getKey()) ? defined : type;
		}
		if (type == null) {
			throw fault(USER_FRIENDLY, "Custom field '" + field.getKey() + "' is not defined");
		}
		Object value = customValue(item, type, field.getValue());
		List<Custom> customs = new ArrayList<Custom>();
		Object old = null;
		for (Custom custom : item.getCustomFields() == null ? new Custom[0] : item.getCustomFields()) {
			if (custom.getKey().equals(field.getKey())) {
				old = custom.getValue();
			} else {
				customs.add(custom);
			}
		}
		if (value != null) {
			Custom custom = new Custom();
			custom.setKey(field.getKey());
			custom.setValue(value);
			customs.add(custom);
		}
		item.setCustomFields(customs.toArray(new Custom[0]));
		if (!Objects.deepEquals(old, value)) {
			touch(user, item, "Set " + field.getKey());
		}
	}

	private Object customValue(WorkItem item, CustomFieldType type, Object value) throws AxisFault {
		String kind = type.getType().getLocalPart();
		String text = value instanceof String ? ((String) value).trim() : null;
		if (value == null || "".equals(text)) {
			return null;
		}
		try {
			if (type instanceof EnumCustomFieldType) {
				String enumId = ((EnumCustomFieldType) type).getEnumId();
				EnumOptionId[] ids = value instanceof EnumOptionId[] ? (EnumOptionId[]) value
						: new EnumOptionId[] { value instanceof EnumOptionId ? (EnumOptionId) value
								: new EnumOptionId(text) };
				List<EnumOptionId> checked = new ArrayList<EnumOptionId>();
				for (EnumOptionId id : ids) {
					EnumOptionId option = option(item.getProject().getId(), item.getType().getId(), enumId, id);
					if (option != null) {
						checked.add(option);
					}
				}
				return checked.isEmpty() ? null
						: kind.equals("ArrayOfEnumOptionId") ? checked.toArray(new EnumOptionId[0]) : checked.get(0);
			}
			switch (kind) {
			case "boolean":
				return value instanceof Boolean ? value : Boolean.valueOf(text);
			case "int":
				return value instanceof Integer ? value : Integer.valueOf(text);
			case "float":
			case "currency":
				return value instanceof Float ? value : Float.valueOf(text);
			case "Text":
				return value instanceof Text ? (((Text) value).getContent() == null
						|| ((Text) value).getContent().isEmpty() ? null : value) : new Text("text/plain", text, false);
			case "date":
			case "dateTime":
				return value instanceof Calendar ? ((Calendar) value).getTime() : (Date) value;
			case "time":
				return value instanceof Time ? value : new Time(text);
			case "duration":
				return duration(text != null ? text : String.valueOf(value));
			default:
				return text != null ? text : String.valueOf(value);
			}
		} catch (ClassCastException | IllegalArgumentException e) {
			throw fault(USER_FRIENDLY, "'" + value + "' is not a value of the " + kind + " field " + type.getId());
		}
	}

	// ---- comments, assignees, approvals

	synchronized String createComment(String user, String parentUri, String title, Text text, String[] visibleTo)
			throws AxisFault {
		String itemUri = parentUri == null || !parentUri.contains("${Comment}") ? parentUri
				: parentUri.substring(0, parentUri.indexOf("${Comment}"));
		WorkItem item = writable(user, item(itemUri));
		if (text == null || text.getContent() == null || text.getContent().isEmpty()) {
			throw fault(USER_FRIENDLY, "A comment needs a text");
		}
		List<Comment> comments = list(item.getComments());
		Comment comment = new Comment();
		comment.setId(String.valueOf(comments.size() + 1));
		comment.setUri(itemUri + "${Comment}" + comment.getId());
		comment.setTitle(title);
		comment.setText(text);
		comment.setCreated(Calendar.getInstance());
		comment.setAuthor(getUser(user));
		comment.setVisibleTo(visibleTo == null ? new String[0] : visibleTo);
		comments.add(comment);
		item.setComments(comments.toArray(new Comment[0]));
		touch(user, item, "Commented");
		return comment.getUri();
	}

	private static <T> List<T> list(T[] array) {
		return array == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(array));
	}

	private static <T> T[] without(T[] array, Predicate<T> removed) {
		if (array == null) {
			return null;
		}
		List<T> kept = list(array);
		kept.removeIf(removed);
		return kept.toArray(Arrays.copyOf(array, 0));
	}

	private User resolvedUser(String userId) throws AxisFault {
		User user = getUser(userId);
		if (user.isUnresolvable()) {
			throw fault(USER_FRIENDLY, "User '" + userId + "' does not exist");
		}
		return user;
	}

	synchronized void addAssignee(String user, String uri, String userId) throws AxisFault {
		WorkItem item = writable(user, item(uri));
		List<User> assignees = list(item.getAssignee());
		User assignee = resolvedUser(userId);
		if (!assignees.contains(assignee)) {
			assignees.add(assignee);
			item.setAssignee(assignees.toArray(new User[0]));
			touch(user, item, "Assigned " + userId);
		}
	}

	synchronized void removeAssignee(String user, String uri, String userId) throws AxisFault {
		WorkItem item = writable(user, item(uri));
		User[] kept = without(item.getAssignee(), assignee -> assignee.getId().equals(userId));
		if (item.getAssignee() != null && kept.length != item.getAssignee().length) {
			item.setAssignee(kept);
			touch(user, item, "Unassigned " + userId);
		}
	}

	synchronized void addApprovee(String user, String uri, String userId) throws AxisFault {
		WorkItem item = writable(user, item(uri));
		Approval approval = new Approval();
		approval.setUser(resolvedUser(userId));
		approval.setStatus(new EnumOptionId("waiting"));
		item.setApprovals(without(item.getApprovals(), old -> old.getUser().getId().equals(userId)));
		List<Approval> approvals = list(item.getApprovals());
		approvals.add(approval);
		item.setApprovals(approvals.toArray(new Approval[0]));
		touch(user, item, "Approval requested from " + userId);
	}

	synchronized void removeApprovee(String user, String uri, String userId) throws AxisFault {
		WorkItem item = writable(user, item(uri));
		item.setApprovals(without(item.getApprovals(), approval -> approval.getUser().getId().equals(userId)));
		touch(user, item, "Approval of " + userId + " removed");
	}

	synchronized void editApproval(String user, String uri, String userId, EnumOptionId status) throws AxisFault {
		WorkItem item = writable(user, item(uri));
		if (status == null || !Arrays.asList("waiting", "approved", "disapproved").contains(status.getId())) {
			throw fault(USER_FRIENDLY, "Unknown approval status");
		}
		for (Approval approval : item.getApprovals() == null ? new Approval[0] : item.getApprovals()) {
			if (approval.getUser().getId().equals(userId)) {
				approval.setStatus(new EnumOptionId(status.getId()));
				touch(user, item, "Approval of " + userId + ": " + status.getId());
				return;
			}
		}
		throw fault(USER_FRIENDLY, "'" + userId + "' is not an approver of " + item.getId());
	}

	// ---- links, hyperlinks, planning constraints, revisions

	synchronized void addLinkedItem(String user, String uri, String linkedUri, EnumOptionId role) throws AxisFault {
		WorkItem item = writable(user, item(uri));
		item(linkedUri);
		EnumOptionId checked = option(item.getProject().getId(), "", "workitem-link-role", role);
		if (checked == null) {
			throw fault(USER_FRIENDLY, "A link needs a role");
		}
		LinkedWorkItem link = new LinkedWorkItem();
		link.setWorkItemURI(linkedUri);
		link.setRole(checked);
		List<LinkedWorkItem> links = list(item.getLinkedWorkItems());
		links.add(link);
		item.setLinkedWorkItems(links.toArray(new LinkedWorkItem[0]));
		touch(user, item, "Linked " + linkedUri);
	}

	synchronized void removeLinkedItem(String user, String uri, String linkedUri, EnumOptionId role) throws AxisFault {
		WorkItem item = writable(user, item(uri));
		item.setLinkedWorkItems(without(item.getLinkedWorkItems(), link -> link.getWorkItemURI().equals(linkedUri)
				&& (role == null || link.getRole().equals(role))));
		touch(user, item, "Unlinked " + linkedUri);
	}

	synchronized LinkedWorkItem[] getBackLinkedWorkitems(String uri) throws AxisFault {
		item(uri);
		List<LinkedWorkItem> backLinks = new ArrayList<LinkedWorkItem>();
		for (WorkItem other : items.values()) {
			for (LinkedWorkItem link : other.getLinkedWorkItems() == null ? new LinkedWorkItem[0]
					: other.getLinkedWorkItems()) {
				if (link.getWorkItemURI().equals(uri)) {
					LinkedWorkItem backLink = new LinkedWorkItem();
					backLink.setWorkItemURI(other.getUri());
					backLink.setRole(link.getRole());
					backLinks.add(backLink);
				}
			}
		}
		return backLinks.toArray(new LinkedWorkItem[0]);
	}

	synchronized void addHyperlink(String user, String uri, String url, EnumOptionId role) throws AxisFault {
		WorkItem item = writable(user, item(uri));
		Hyperlink hyperlink = new Hyperlink();
		hyperlink.setUri(url);
		hyperlink.setRole(option(item.getProject().getId(), item.getType().getId(), "hyperlink-role", role));
		if (url == null || url.isEmpty() || hyperlink.getRole() == null) {
			throw fault(USER_FRIENDLY, "A hyperlink needs a URL and a role");
		}
		List<Hyperlink> hyperlinks = list(item.getHyperlinks());
		hyperlinks.add(hyperlink);
		item.setHyperlinks(hyperlinks.toArray(new Hyperlink[0]));
		touch(user, item, "Hyperlink " + url);
	}

	synchronized void removeHyperlink(String user, String uri, String url) throws AxisFault {
		WorkItem item = writable(user, item(uri));
		item.setHyperlinks(without(item.getHyperlinks(), hyperlink -> hyperlink.getUri().equals(url)));
		touch(user, item, "Hyperlink removed " + url);
	}

	synchronized void addPlanningConstraint(String user, String uri, Calendar date, EnumOptionId constraint)
			throws AxisFault {
		WorkItem item = writable(user, item(uri));
		PlanningConstraint planningConstraint = new PlanningConstraint();
		planningConstraint.setConstraint(
				option(item.getProject().getId(), item.getType().getId(), "planning-constraint", constraint));
		planningConstraint.setDate(date);
		if (date == null || planningConstraint.getConstraint() == null) {
			throw fault(USER_FRIENDLY, "A planning constraint needs a kind and a date");
		}
		List<PlanningConstraint> constraints = list(item.getPlanningConstraints());
		constraints.add(planningConstraint);
		item.setPlanningConstraints(constraints.toArray(new PlanningConstraint[0]));
		touch(user, item, "Planning constraint " + constraint.getId());
	}

	synchronized void addLinkedRevision(String user, String uri, String name) throws AxisFault {
		WorkItem item = writable(user, item(uri));
		for (Revision revision : revisions) {
			if (revision.getName().equals(name)) {
				List<Revision> linked = list(item.getLinkedRevisions());
				linked.add(revision);
				item.setLinkedRevisions(linked.toArray(new Revision[0]));
				touch(user, item, "Linked revision " + name);
				return;
			}
		}
		throw fault(USER_FRIENDLY, "Revision '" + name + "' does not exist");
	}

	synchronized Revision[] queryRevisions(String query, String sort, String[] fields) throws AxisFault {
		Query parsed = parse(query);
		List<Revision> found = new ArrayList<Revision>();
		Function<Revision, Function<String, List<String>>> values = revision -> field -> {
			List<String> list = new ArrayList<String>();
			Object value = field.isEmpty() ? revision.getMessage() : invoke(revision, field);
			add(list, value == null ? null : String.valueOf(value));
			return list;
		};
		for (Revision revision : revisions) {
			if (parsed.matches(values.apply(revision))) {
				Revision copy = new Revision();
				List<String> names = Arrays.asList(fields == null ? new String[0] : fields);
				copy.setName(names.contains("name") ? revision.getName() : null);
				copy.setMessage(names.contains("message") ? revision.getMessage() : null);
				copy.setAuthor(names.contains("author") ? revision.getAuthor() : null);
				copy.setInternalCommit(names.contains("internalCommit") ? revision.getInternalCommit() : null);
				found.add(copy);
			}
		}
		found.sort(order(sort, (revision, field) -> values.apply(revision).apply(field)));
		return found.toArray(new Revision[0]);
	}

	// ---- work records and attachments

	synchronized String createWorkRecord(String user, String uri, User recordUser, Date date, EnumOptionId type,
			String timeSpent, String comment) throws AxisFault {
		WorkItem item = writable(user, item(uri));
		WorkRecord record = new WorkRecord();
		record.setUser(resolvedUser(recordUser == null ? null : recordUser.getId()));
		record.setType(option(item.getProject().getId(), item.getType().getId(), "work-record-type", type));
		record.setTimeSpent(duration(timeSpent == null ? "" : timeSpent));
		if (record.getTimeSpent() == null || date == null) {
			throw fault(USER_FRIENDLY, "A work record needs a date and the time spent");
		}
		List<WorkRecord> records = list(item.getWorkRecords());
		int number = records.isEmpty() ? 1
				: Integer.parseInt(records.get(records.size() - 1).getId()) + 1;
		record.setId(String.valueOf(number));
		record.setUri(uri + "${WorkRecord}" + number);
		record.setDate(date);
		record.setComment(comment);
		records.add(record);
		item.setWorkRecords(records.toArray(new WorkRecord[0]));
		touch(user, item, "Work record " + record.getTimeSpent());
		return record.getUri();
	}

	synchronized void deleteWorkRecord(String user, String uri, String recordUri) throws AxisFault {
		WorkItem item = writable(user, item(uri));
		WorkRecord[] kept = without(item.getWorkRecords(), record -> record.getUri().equals(recordUri));
		if (item.getWorkRecords() == null || kept.length == item.getWorkRecords().length) {
			throw fault(USER_FRIENDLY, "Work record '" + recordUri + "' does not exist");
		}
		item.setWorkRecords(kept);
		touch(user, item, "Work record removed");
	}

	synchronized String createAttachment(String user, String uri, String fileName, String title, byte[] data)
			throws AxisFault {
		WorkItem item = writable(user, item(uri));
		if (fileName == null || fileName.isEmpty() || data == null) {
			throw fault(USER_FRIENDLY, "An attachment needs a file name and content");
		}
		List<Attachment> attachments = list(item.getAttachments());
		int number = 1;
		for (Attachment attachment : attachments) {
			number = Math.max(number, Integer.parseInt(attachment.getId().substring(0, attachment.getId().indexOf('-'))) + 1);
		}
		Attachment attachment = new Attachment();
		attachment.setId(number + "-" + fileName);
		attachment.setFileName(fileName);
		attachment.setTitle(title);
		attachment.setLength((long) data.length);
		attachment.setUpdated(Calendar.getInstance());
		attachment.setAuthor(getUser(user));
		attachment.setUrl(AttachmentEndpoint.put(number(item, attachment.getId()), data));
		attachments.add(attachment);
		item.setAttachments(attachments.toArray(new Attachment[0]));
		touch(user, item, "Attached " + fileName);
		return attachment.getId();
	}

	private String number(WorkItem item, String attachmentId) {
		return this.number + "/" + item.getProject().getId() + "/" + item.getId() + "/" + attachmentId;
	}

	synchronized void deleteAttachment(String user, String uri, String attachmentId) throws AxisFault {
		WorkItem item = writable(user, item(uri));
		Attachment[] kept = without(item.getAttachments(), attachment -> attachment.getId().equals(attachmentId));
		if (item.getAttachments() == null || kept.length == item.getAttachments().length) {
			throw fault(USER_FRIENDLY, "Attachment '" + attachmentId + "' does not exist");
		}
		item.setAttachments(kept);
		AttachmentEndpoint.remove(number(item, attachmentId));
		touch(user, item, "Attachment removed " + attachmentId);
	}

	// ---- workflow

	synchronized WorkflowAction[] getAvailableActions(String uri) throws AxisFault {
		WorkItem item = item(uri);
		List<WorkflowAction> available = new ArrayList<WorkflowAction>();
		for (String[] action : actions) {
			if ((action[1].equals("*") || action[1].equals(item.getProject().getId()))
					&& (action[2].equals("*") || action[2].equals(item.getType().getId())) && item.getStatus() != null
					&& action[3].equals(item.getStatus().getId())) {
				WorkflowAction workflowAction = new WorkflowAction();
				workflowAction.setActionId(Integer.parseInt(action[4]));
				workflowAction.setActionName(action[5]);
				workflowAction.setTargetStatus(action[6]);
				workflowAction.setRequiredFeatures(action[7].isEmpty() ? new String[0] : action[7].split(","));
				available.add(workflowAction);
			}
		}
		return available.toArray(new WorkflowAction[0]);
	}

	/**
	 * Moves the item to the target status of an available action once the fields it requires are set.
	 */
	synchronized void performWorkflowAction(String user, String uri, int actionId) throws AxisFault {
		WorkItem item = writable(user, item(uri));
		for (WorkflowAction action : getAvailableActions(uri)) {
			if (action.getActionId() == actionId) {
				for (String required : action.getRequiredFeatures()) {
					Object value = required.contains(".") ? null : invokeOrCustom(item, required);
					if (value == null) {
						throw fault(USER_FRIENDLY, "Field '" + required + "' is required for '" + action.getActionName() + "'");
					}
				}
				item.setStatus(new EnumOptionId(action.getTargetStatus()));
				item.setResolvedOn(item.getResolution() != null ? Calendar.getInstance() : null);
				touch(user, item, "Status " + action.getTargetStatus());
				return;
			}
		}
		throw fault(USER_FRIENDLY, "Action " + actionId + " is not available for " + item.getId());
	}

	private Object invokeOrCustom(WorkItem item, String field) {
		try {
			return invoke(item, field);
		} catch (IllegalStateException e) {
			List<String> values = values(item, field);
			return values.isEmpty() ? null : values;
		}
	}

}
