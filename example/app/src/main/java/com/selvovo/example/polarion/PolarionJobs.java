package com.selvovo.example.polarion;

import static com.selvovo.example.JobOutput.print;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.internal.tasks.core.data.FileTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;

import com.polarion.alm.ws.client.types.Revision;
import com.selvovo.example.ExampleApplication;
import com.selvovo.example.Jobs;
import com.selvovo.internal.polarion.core.PolarionCoreConstants;
import com.selvovo.internal.polarion.core.PolarionRepositoryConnector;
import com.selvovo.internal.polarion.core.PolarionTaskDataHandler;
import com.selvovo.internal.polarion.core.PolarionTaskMapping;
import com.selvovo.internal.polarion.core.PolarionUtil;
import com.selvovo.internal.polarion.core.client.PolarionClient;
import com.selvovo.internal.polarion.core.client.PolarionSoapClient;
import com.selvovo.internal.polarion.core.exceptions.PolarionException;
import com.selvovo.internal.polarion.core.model.WorkItemType;

/**
 * The jobs of the Polarion connector. Where the connector's entry point is behind the licence check, the job
 * shows the refusal and then runs what the entry point runs after the check.
 * <p>
 * Jobs: <code>validate [password]</code>, <code>configuration</code>, <code>query &lt;lucene query&gt;</code>,
 * <code>complex [search|title|description|comments|project|type|status|severity|category|timepoint|resolution=value]...</code>
 * (several values separated by commas), <code>validatequery &lt;lucene query&gt;</code>, <code>open &lt;task id&gt;</code>,
 * <code>create &lt;project&gt; &lt;type&gt; &lt;summary&gt; &lt;description&gt; [attribute=value]... [as=variable]</code>,
 * <code>update &lt;task id&gt; [attribute=value]... [action=name] [comment=text] [assignee=user] [approve=user]
 * [approval.user=status] [constraint=kind:yyyy-MM-dd] [hyperlink=url|role] [link=task id|role]</code>,
 * <code>workrecord &lt;task id&gt; &lt;user&gt; &lt;type&gt; &lt;time spent&gt; [comment]</code>,
 * <code>revisions &lt;task id&gt; [revision to link]</code>, <code>attach &lt;task id&gt; &lt;file&gt; [description]</code>,
 * <code>download &lt;task id&gt; &lt;file name&gt; &lt;file&gt;</code>, <code>deleteattachment &lt;task id&gt; &lt;file name&gt;</code>.
 * Attributes: title, description, severity, priority (90, 70, 50, 30 or 10), resolution, timePoint, dueDate
 * (yyyy-MM-dd), initialEstimate, remainingEstimate, timeSpent and custom.&lt;field id&gt;.
 */
public class PolarionJobs implements Jobs {

	private static final Map<String, String> ATTRIBUTES = new TreeMap<String, String>();

	static {
		ATTRIBUTES.put("title", TaskAttribute.SUMMARY);
		ATTRIBUTES.put("description", TaskAttribute.DESCRIPTION);
		ATTRIBUTES.put("severity", TaskAttribute.SEVERITY);
		ATTRIBUTES.put("priority", TaskAttribute.PRIORITY);
		ATTRIBUTES.put("resolution", TaskAttribute.RESOLUTION);
		ATTRIBUTES.put("assignee", TaskAttribute.USER_ASSIGNED);
		ATTRIBUTES.put("dueDate", TaskAttribute.DATE_DUE);
	}

	private final PolarionRepositoryConnector connector = new PolarionRepositoryConnector();

	public AbstractRepositoryConnector getConnector() {
		return connector;
	}

	public boolean run(TaskRepository repository, String job, List<String> args) throws Exception {
		IProgressMonitor monitor = new NullProgressMonitor();
		PolarionClient client = connector.getClientManager().getClient(repository);
		switch (job) {
		case "validate":
			validate(repository, args.isEmpty() ? null : args.get(0), monitor);
			return true;
		case "configuration":
			connector.updateRepositoryConfiguration(repository, monitor);
			for (com.polarion.alm.ws.client.types.projects.Project project : client.getRepositoryConfiguration()
					.getProjects()) {
				StringBuilder types = new StringBuilder();
				for (WorkItemType type : client.getRepositoryConfiguration().getTypes(project.getId())) {
					types.append(' ').append(type.getTypeId()).append(" (")
							.append(client.getRepositoryConfiguration().getCustomFieldTypes(project.getId(),
									type.getTypeId()).size())
							.append(" custom fields)");
				}
				print(project.getId() + " \"" + project.getName() + "\" types:" + types);
			}
			return true;
		case "query":
		case "complex":
			RepositoryQuery query = new RepositoryQuery(connector.getConnectorKind(), job);
			if (job.equals("query")) {
				query.setAttribute(PolarionCoreConstants.QUERY_LUCENE_RAW_STRING, args.get(0));
			} else {
				complexQuery(query, args);
			}
			print("query: " + PolarionClient.getQueryString(query));
			print("connector: " + connector.performQuery(repository, query, null, null, monitor).getMessage());
			client.performQuery(repository, query, new TaskDataCollector() {
				@Override
				public void accept(TaskData taskData) {
					print(key(taskData) + " " + value(taskData, TaskAttribute.SUMMARY) + " ["
							+ value(taskData, TaskAttribute.TASK_KIND) + "]");
				}
			}, monitor);
			return true;
		case "validatequery":
			RepositoryQuery validated = new RepositoryQuery(connector.getConnectorKind(), job);
			validated.setAttribute(PolarionCoreConstants.QUERY_LUCENE_RAW_STRING, args.get(0));
			try {
				connector.getClientManager().createTemporaryClient(repository).validateQuery(repository, validated,
						monitor);
				print("valid query");
			} catch (PolarionException e) {
				print(e.getClass().getSimpleName() + ": " + e.getMessage());
			}
			return true;
		case "open":
			printRefusal(() -> connector.getTaskData(repository, args.get(0), monitor));
			printTask(client.getTaskData(args.get(0), repository, monitor));
			return true;
		case "create":
			create(repository, args, monitor);
			return true;
		case "update":
			update(repository, client, args, monitor);
			return true;
		case "workrecord":
			client.getSoapClient().createWorkRecord(monitor, PolarionUtil.decode(args.get(0)), args.get(1),
					args.get(2), args.get(3), args.size() > 4 ? args.get(4) : null);
			print("work record of " + args.get(3) + " added");
			return true;
		case "revisions":
			for (Revision revision : client.getSoapClient().getAllRevisions(monitor, false)) {
				print("revision " + revision.getName() + ": " + revision.getMessage());
			}
			if (args.size() > 1) {
				client.getSoapClient().addRevision(monitor, PolarionUtil.decode(args.get(0)), args.get(1));
				print("linked revision " + args.get(1) + ": "
						+ connector.getPublicRevisionUrl(repository, args.get(1)));
			}
			TaskData revised = client.getTaskData(args.get(0), repository, monitor);
			for (TaskAttribute revision : revised.getAttributeMapper().getAttributesByType(revised, "type.revision")) {
				print("linked: " + revision.getAttribute("revision.name").getValue() + " by "
						+ revision.getAttribute("revision.author").getValue());
			}
			return true;
		case "attach":
			attach(repository, client, args, monitor);
			return true;
		case "download":
			TaskAttribute attachment = attachment(client.getTaskData(args.get(0), repository, monitor), args.get(1));
			printRefusal(() -> connector.getTaskAttachmentHandler().getContent(repository, task(args.get(0)),
					attachment, monitor));
			// behind the check the content is a plain GET of the attachment URL
			try (InputStream in = new URL(attachment.getAttribute(TaskAttribute.ATTACHMENT_URL).getValue())
					.openStream()) {
				print("downloaded " + Files.copy(in, Paths.get(args.get(2)), StandardCopyOption.REPLACE_EXISTING)
						+ " bytes to " + args.get(2));
			}
			return true;
		case "deleteattachment":
			TaskAttribute deleted = attachment(client.getTaskData(args.get(0), repository, monitor), args.get(1));
			client.getSoapClient().removeAttachment(monitor, PolarionUtil.decode(args.get(0)), deleted.getValue());
			print("deleted attachment " + deleted.getValue());
			return true;
		default:
			return false;
		}
	}

	/**
	 * As the repository settings page does: a client of its own logs in with the given password.
	 */
	private void validate(TaskRepository repository, String password, IProgressMonitor monitor) throws Exception {
		TaskRepository checked = repository;
		if (password != null) {
			checked = new TaskRepository(repository.getConnectorKind(), repository.getRepositoryUrl());
			checked.setCredentials(AuthenticationType.REPOSITORY,
					new AuthenticationCredentials(repository.getCredentials(AuthenticationType.REPOSITORY).getUserName(),
							password), false);
		}
		PolarionSoapClient soapClient = connector.getClientManager().createTemporaryClient(checked).getSoapClient();
		try {
			soapClient.login(monitor);
			print("logged in as " + checked.getCredentials(AuthenticationType.REPOSITORY).getUserName() + ": "
					+ soapClient.isLoggedIn());
		} catch (PolarionException e) {
			print(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	/** Sets the attributes the complex query page writes. */
	private static void complexQuery(RepositoryQuery query, List<String> args) {
		query.setAttribute(PolarionCoreConstants.QUERY_COMPLEX, "true");
		for (String arg : args) {
			String name = arg.substring(0, arg.indexOf('='));
			String value = arg.substring(arg.indexOf('=') + 1);
			if (name.equals("search")) {
				query.setAttribute(PolarionCoreConstants.QUERY_SEARCH_STRING, value);
			} else if (Arrays.asList("title", "description", "comments").contains(name)) {
				query.setAttribute("com.selvovo.polarion.search." + name, value);
			} else {
				query.setAttribute("com.selvovo.polarion.query." + name, value.replace(",", "||") + "||");
			}
		}
	}

	private void create(TaskRepository repository, List<String> args, IProgressMonitor monitor) throws Exception {
		PolarionTaskDataHandler handler = connector.getTaskDataHandler();
		TaskData data = new TaskData(handler.getAttributeMapper(repository), connector.getConnectorKind(),
				repository.getRepositoryUrl(), "");
		handler.initializeTaskData(repository, data, new PolarionTaskMapping(args.get(0), args.get(1)), monitor);
		data.getRoot().getAttribute(TaskAttribute.SUMMARY).setValue(args.get(2));
		data.getRoot().getAttribute(TaskAttribute.DESCRIPTION).setValue(args.get(3));
		String variable = setAttributes(data, args.subList(4, args.size()), null);
		printRefusal(() -> handler.postTaskData(repository, data, null, monitor));
		RepositoryResponse response = (RepositoryResponse) behindCheck("createNewWorkItem", repository, data, monitor);
		print(response.getReposonseKind() + " " + response.getTaskId());
		if (variable != null) {
			ExampleApplication.setVariable(variable, response.getTaskId());
		}
	}

	private void update(TaskRepository repository, PolarionClient client, List<String> args, IProgressMonitor monitor)
			throws Exception {
		TaskData data = client.getTaskData(args.get(0), repository, monitor);
		Set<TaskAttribute> oldAttributes = new HashSet<TaskAttribute>();
		setAttributes(data, args.subList(1, args.size()), oldAttributes);
		printRefusal(() -> connector.getTaskDataHandler().postTaskData(repository, data, oldAttributes, monitor));
		RepositoryResponse response = (RepositoryResponse) behindCheck("updateWorkItem", repository, data,
				oldAttributes, monitor);
		print(response.getReposonseKind() + " " + response.getTaskId());
	}

	/**
	 * Sets the attributes named in the arguments as the task editor does; the old values go to the set of old
	 * attributes when there is one.
	 *
	 * @return the variable named by <code>as=</code>, or null
	 */
	private static String setAttributes(TaskData data, List<String> args, Set<TaskAttribute> oldAttributes)
			throws Exception {
		TaskData old = new TaskData(data.getAttributeMapper(), data.getConnectorKind(), data.getRepositoryUrl(),
				data.getTaskId());
		TaskAttribute root = data.getRoot();
		String variable = null;
		for (String arg : args) {
			String name = arg.substring(0, arg.indexOf('='));
			String value = arg.substring(arg.indexOf('=') + 1);
			String[] parts = value.split("\\|");
			String key = ATTRIBUTES.containsKey(name) ? ATTRIBUTES.get(name)
					: name.startsWith("custom.") ? "custom.attribute." + name.substring(7) : name;
			if (name.equals("as")) {
				variable = value;
			} else if (name.equals("comment")) {
				root.getAttribute(TaskAttribute.COMMENT_NEW).setValue(value);
			} else if (name.equals("action")) {
				for (TaskAttribute operation : root.getAttributes().values()) {
					if (operation.getId().startsWith(TaskAttribute.PREFIX_OPERATION)
							&& value.equals(operation.getMetaData().getLabel())) {
						root.getAttribute(TaskAttribute.OPERATION).setValue(operation.getValue());
					}
				}
			} else if (name.equals("approve") || name.startsWith("approval.")) {
				TaskAttribute approval = root.createAttribute("approvals.new." + arg);
				approval.getMetaData().setType("type.approval");
				approval.setValue(name.equals("approve") ? "approval.new" : "approval.update");
				approval.createAttribute("approval.user").setValue(name.equals("approve") ? value : name.substring(9));
				approval.createAttribute("approval.status").setValue(name.equals("approve") ? "waiting" : value);
			} else if (name.equals("hyperlink")) {
				TaskAttribute hyperlink = root.createAttribute("hyperlinks.new." + arg);
				hyperlink.getMetaData().setType("type.hyperlink");
				hyperlink.setValue("hyperlink.is.new");
				hyperlink.createAttribute("hyperlink.uri").setValue(parts[0]);
				hyperlink.createAttribute("hyperlink-role").setValue(parts[1]);
			} else if (name.equals("link")) {
				TaskAttribute link = root.getAttribute("linked.workitems").createAttribute("linkedWorkitem_new" + arg);
				link.setValue("linkedWorkitem.isnew");
				link.createAttribute("linkedWorkitemUri").setValue(parts[0]);
				link.createAttribute("role").setValue(parts[1]);
			} else if (name.equals("constraint")) {
				TaskAttribute constraints = root.getAttribute("planningConstraint");
				copy(old, constraints.getAttribute("planningConstraint.constraint"), oldAttributes);
				constraints.getAttribute("planningConstraint.constraint").setValue(value.substring(0, value.indexOf(':')));
				data.getAttributeMapper().setDateValue(constraints.getAttribute("planningConstraint.date"),
						new SimpleDateFormat("yyyy-MM-dd").parse(value.substring(value.indexOf(':') + 1)));
			} else if (root.getAttribute(key) != null) {
				TaskAttribute attribute = root.getAttribute(key);
				copy(old, attribute, oldAttributes);
				if (key.equals(TaskAttribute.DATE_DUE) || "date".equals(attribute.getMetaData().getType())) {
					data.getAttributeMapper().setDateValue(attribute, new SimpleDateFormat("yyyy-MM-dd").parse(value));
				} else if (key.equals(TaskAttribute.PRIORITY)) {
					attribute.setValue(Float.toString(Float.parseFloat(value)));
				} else {
					attribute.setValues(Arrays.asList(value.split(",")));
				}
			} else {
				throw new IllegalArgumentException("no attribute " + name);
			}
		}
		return variable;
	}

	private static void copy(TaskData old, TaskAttribute attribute, Set<TaskAttribute> oldAttributes) {
		if (oldAttributes != null && old.getRoot().getAttribute(attribute.getId()) == null) {
			old.getRoot().deepAddCopy(attribute);
			oldAttributes.add(old.getRoot().getAttribute(attribute.getId()));
		}
	}

	private void attach(TaskRepository repository, PolarionClient client, List<String> args, IProgressMonitor monitor)
			throws Exception {
		FileTaskAttachmentSource source = new FileTaskAttachmentSource(Paths.get(args.get(1)).toFile());
		source.setDescription(args.size() > 2 ? args.get(2) : null);
		printRefusal(() -> connector.getTaskAttachmentHandler().postContent(repository, task(args.get(0)), source,
				null, null, monitor));
		// behind the check: the content goes to the server as one array
		byte[] content = Files.readAllBytes(Paths.get(args.get(1)));
		client.getSoapClient().postAttachment(monitor, PolarionUtil.decode(args.get(0)), source.getName(),
				source.getDescription(), content);
		print("attached " + source.getName() + " (" + content.length + " bytes)");
	}

	private static TaskAttribute attachment(TaskData data, String fileName) {
		for (TaskAttribute attribute : data.getAttributeMapper().getAttributesByType(data,
				TaskAttribute.TYPE_ATTACHMENT)) {
			if (fileName.equals(attribute.getAttribute(TaskAttribute.ATTACHMENT_FILENAME).getValue())) {
				return attribute;
			}
		}
		throw new IllegalArgumentException("no attachment " + fileName);
	}

	private TaskTask task(String taskId) {
		return new TaskTask(connector.getConnectorKind(), null, taskId);
	}

	/** Runs a private step of the task data handler: the one its gated entry point runs after the check. */
	private Object behindCheck(String method, Object... args) throws Exception {
		for (Method candidate : PolarionTaskDataHandler.class.getDeclaredMethods()) {
			if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
				candidate.setAccessible(true);
				try {
					return candidate.invoke(connector.getTaskDataHandler(), args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	private interface Gated {
		void run() throws Exception;
	}

	private static void printRefusal(Gated gated) {
		try {
			gated.run();
			print("licence check passed");
		} catch (CoreException e) {
			print("licence check: " + (e.getStatus().getSeverity() == IStatus.WARNING ? "refused: " : "")
					+ e.getStatus().getMessage());
		} catch (Exception e) {
			print("licence check: " + e);
		}
	}

	private static String key(TaskData data) {
		return PolarionUtil.extractWorkItemIdFromUri(PolarionUtil.decode(data.getTaskId()));
	}

	private static String value(TaskData data, String key) {
		TaskAttribute attribute = data.getRoot().getAttribute(key);
		return attribute == null ? null : attribute.getValue();
	}

	private static void printTask(TaskData data) {
		print(key(data) + " " + value(data, TaskAttribute.SUMMARY) + " (task id " + data.getTaskId() + ")");
		for (TaskAttribute attribute : new TreeMap<String, TaskAttribute>(data.getRoot().getAttributes()).values()) {
			String id = attribute.getId();
			if (id.startsWith(TaskAttribute.PREFIX_OPERATION) || id.equals(TaskAttribute.SUMMARY)) {
				continue;
			}
			StringBuilder line = new StringBuilder(id).append(" = ").append(attribute.getValues());
			for (TaskAttribute child : attribute.getAttributes().values()) {
				line.append(' ').append(child.getId()).append('=').append(child.getValues());
				for (TaskAttribute grandChild : child.getAttributes().values()) {
					line.append(' ').append(grandChild.getId()).append('=').append(grandChild.getValues());
				}
			}
			if (!attribute.getValues().isEmpty() || !attribute.getAttributes().isEmpty()) {
				print(line.toString());
			}
		}
		StringBuilder actions = new StringBuilder("actions:");
		for (TaskAttribute operation : data.getRoot().getAttributes().values()) {
			if (operation.getId().startsWith(TaskAttribute.PREFIX_OPERATION)) {
				actions.append(" \"").append(operation.getMetaData().getLabel()).append('"');
			}
		}
		print(actions.toString());
	}

}
