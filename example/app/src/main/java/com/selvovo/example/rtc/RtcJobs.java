package com.selvovo.example.rtc;

import static com.selvovo.example.JobOutput.print;
import static com.selvovo.example.JobOutput.printRefusal;
import static com.selvovo.example.JobOutput.value;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.internal.tasks.core.data.FileTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskInitializationData;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.selvovo.commons.tasks.core.ExternalLink;
import com.selvovo.commons.tasks.core.ExternalLinkMapper;
import com.selvovo.commons.tasks.core.TaskRepositoryAuthenticationService;
import com.selvovo.example.ExampleApplication;
import com.selvovo.example.Jobs;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcAttachmentHandler;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcClient;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcConnector;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcCoreAttributes;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcUtil;

/**
 * The jobs of the RTC connector. Where the connector's entry point is behind the licence check, the job shows the
 * refusal and then runs what the entry point runs after the check.
 * <p>
 * Jobs: <code>validate</code>, <code>credentials &lt;user&gt; &lt;password&gt;</code>, <code>configuration</code>,
 * <code>projects</code>, <code>queries &lt;project&gt;</code>, <code>query &lt;project&gt; &lt;query name&gt;</code>,
 * <code>open &lt;task id&gt;</code>,
 * <code>create &lt;project&gt; &lt;type&gt; &lt;summary&gt; &lt;description&gt; [attribute=value]... [as=variable]</code>,
 * <code>update &lt;task id&gt; [attribute=value]... [comment=text] [link=url|label]</code>,
 * <code>attach &lt;task id&gt; &lt;file&gt; [description]</code>, <code>download &lt;task id&gt; &lt;file&gt;</code>,
 * <code>delete &lt;task id&gt;</code>. Attributes are named by id or label; values by option key or label, several
 * values separated by commas.
 */
public class RtcJobs implements Jobs {

	private final RtcConnector connector = new RtcConnector();

	public AbstractRepositoryConnector getConnector() {
		return connector;
	}

	public boolean run(TaskRepository repository, String job, List<String> args) throws Exception {
		IProgressMonitor monitor = new NullProgressMonitor();
		RtcClient client = connector.getClient(repository);
		switch (job) {
		case "validate":
			printRefusal(() -> RtcUtil.checkLicense(monitor));
			RtcUtil.validateLogin(repository, monitor);
			print("logged in as " + client.getTeamRepository().loggedInContributor().getUserId() + ", server "
					+ RtcUtil.getServerVersion(client.getTeamRepository(), monitor) + ", client "
					+ RtcUtil.getClientVersion());
			return true;
		case "credentials":
			TaskRepositoryAuthenticationService service = (TaskRepositoryAuthenticationService) connector
					.getAdapter(TaskRepositoryAuthenticationService.class);
			print(args.get(0) + ": " + (service.validate(repository, new AuthenticationCredentials(args.get(0), args
					.get(1))) ? "credentials accepted" : "credentials rejected"));
			return true;
		case "configuration":
			connector.updateRepositoryConfiguration(repository, monitor);
			print("server version " + client.getRepositoryConfiguration().getFullVersion() + ", "
					+ client.getRepositoryConfiguration().getProjectAreas().size() + " project areas");
			return true;
		case "projects":
			print("projects " + new TreeSet<String>(connector.getRepositoryConnectorAdapter().getProjects(repository,
					monitor).keySet()));
			return true;
		case "queries":
			for (IQueryDescriptor query : client.getRtcStoredQueries(projectArea(client, args.get(0)), monitor)) {
				print(query.getName() + " (" + query.getItemId().getUuidValue() + ")");
			}
			return true;
		case "query":
			runQuery(repository, client, args.get(0), args.get(1), monitor);
			return true;
		case "open":
			printTask(connector.getTaskData(repository, args.get(0), monitor));
			return true;
		case "create":
			create(repository, client, args, monitor);
			return true;
		case "update":
			update(repository, client, args, monitor);
			return true;
		case "attach":
			FileTaskAttachmentSource source = new FileTaskAttachmentSource(new File(args.get(1)));
			source.setDescription(args.size() > 2 ? args.get(2) : null);
			connector.getTaskAttachmentHandler().postContent(repository, task(args.get(0)), source, null, null, monitor);
			print("attached " + source.getName() + " (" + source.getLength() + " bytes)");
			return true;
		case "download":
			download(repository, args.get(0), new File(args.get(1)), monitor);
			return true;
		case "delete":
			IStatus status = connector.deleteTask(repository, task(args.get(0)), monitor);
			print("deleted " + args.get(0) + (status.isOK() ? "" : ": " + status.getMessage()));
			return true;
		default:
			return false;
		}
	}

	private static String projectArea(RtcClient client, String name) throws CoreException {
		client.ensureConfiguration(new NullProgressMonitor());
		UUID uuid = client.getRepositoryConfiguration().getProjectAreaByName(name);
		if (uuid == null) {
			throw new IllegalArgumentException("no project area " + name);
		}
		return uuid.getUuidValue();
	}

	private static TaskTask task(String taskId) {
		return new TaskTask("com.selvovo.ibm.rtc.sdk", "", taskId);
	}

	private void runQuery(TaskRepository repository, RtcClient client, String project, String name,
			IProgressMonitor monitor) throws Exception {
		IRepositoryQuery query = new RepositoryQuery(connector.getConnectorKind(), name);
		query.setSummary(name);
		query.setAttribute("isStoredQuery", "true");
		query.setAttribute("projectArea", projectArea(client, project));
		for (IQueryDescriptor descriptor : client.getRtcStoredQueries(query.getAttribute("projectArea"), monitor)) {
			if (descriptor.getName().equals(name)) {
				query.setAttribute("com.selvovo.ibm.rtc.query.uuid", descriptor.getItemId().getUuidValue());
			}
		}
		final List<TaskData> results = new ArrayList<TaskData>();
		TaskDataCollector collector = new TaskDataCollector() {
			@Override
			public void accept(TaskData taskData) {
				results.add(taskData);
			}
		};
		IStatus status = connector.performQuery(repository, query, collector, null, monitor);
		print("performQuery: " + status.getMessage() + "; running behind the licence check");
		client.performStoredQuery(query, collector, monitor);
		print(results.size() + " work items");
		for (TaskData data : results) {
			print(data.getTaskId() + " " + value(data, TaskAttribute.TASK_KEY) + " [" + value(data, TaskAttribute.TASK_KIND)
					+ ", " + value(data, TaskAttribute.STATUS) + "] " + value(data, TaskAttribute.SUMMARY));
		}
	}

	private void create(TaskRepository repository, RtcClient client, List<String> args, IProgressMonitor monitor)
			throws Exception {
		final String project = args.get(0);
		TaskInitializationData mapping = new TaskInitializationData() {
			@Override
			public String getProduct() {
				return project;
			}
		};
		mapping.setTaskKind(args.get(1));
		mapping.setSummary(args.get(2));
		mapping.setDescription(args.get(3));
		TaskData data = new TaskData(connector.getTaskDataHandler().getAttributeMapper(repository),
				connector.getConnectorKind(), repository.getRepositoryUrl(), "");
		connector.getTaskDataHandler().initializeTaskData(repository, data, mapping, monitor);
		String variable = null;
		for (String arg : args.subList(4, args.size())) {
			if (arg.startsWith("as=")) {
				variable = arg.substring(3);
			} else {
				setValue(data, arg, new HashSet<TaskAttribute>());
			}
		}
		printRefusal(() -> connector.getTaskDataHandler().postTaskData(repository, data, null, monitor));
		String taskId = client.createRtcTask(data, monitor);
		print("created " + taskId);
		if (variable != null) {
			ExampleApplication.setVariable(variable, taskId);
		}
	}

	private void update(TaskRepository repository, RtcClient client, List<String> args, IProgressMonitor monitor)
			throws Exception {
		TaskData data = connector.getTaskData(repository, args.get(0), monitor);
		Set<TaskAttribute> changed = new HashSet<TaskAttribute>();
		for (String arg : args.subList(1, args.size())) {
			if (arg.startsWith("comment=")) {
				data.getRoot().getMappedAttribute(TaskAttribute.COMMENT_NEW).setValue(arg.substring(8));
			} else if (arg.startsWith("link=")) {
				String[] link = arg.substring(5).split("\\|", 2);
				ExternalLinkMapper mapper = connector.getRepositoryConnectorAdapter().createExternalLinkMapper(
						RtcCoreAttributes.getOrCreateExternalLinksAttribute(data));
				List<ExternalLink> links = new ArrayList<ExternalLink>(mapper.getExternalLinks());
				links.add(ExternalLink.create(URI.create(link[0]), link.length > 1 ? link[1] : null));
				mapper.setExternalLinks(links);
			} else {
				setValue(data, arg, changed);
			}
		}
		printRefusal(() -> connector.getTaskDataHandler().postTaskData(repository, data, changed, monitor));
		client.updateRtcTask(data, changed, monitor);
		print("updated " + args.get(0));
		printTask(connector.getTaskData(repository, args.get(0), monitor));
	}

	private void download(TaskRepository repository, String taskId, File file, IProgressMonitor monitor)
			throws Exception {
		TaskData data = connector.getTaskData(repository, taskId, monitor);
		TaskAttribute found = null;
		for (TaskAttribute attachment : data.getAttributeMapper().getAttributesByType(data,
				TaskAttribute.TYPE_ATTACHMENT)) {
			if (found == null || file.getName().equals(TaskAttachmentMapper.createFrom(attachment).getFileName())) {
				found = attachment;
			}
		}
		if (found == null) {
			throw new IllegalArgumentException("no attachment on " + taskId);
		}
		RtcAttachmentHandler handler = (RtcAttachmentHandler) connector.getTaskAttachmentHandler();
		try (InputStream in = handler.getContent(repository, task(taskId), found, monitor)) {
			long size = Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			print("downloaded " + TaskAttachmentMapper.createFrom(found).getFileName() + " to " + file + " (" + size
					+ " bytes)");
		}
	}

	/** Sets attribute=value; attribute by id or label, value by option key or label. */
	private static void setValue(TaskData data, String assignment, Set<TaskAttribute> changed) {
		int i = assignment.indexOf('=');
		String name = assignment.substring(0, i);
		TaskAttribute attribute = data.getRoot().getMappedAttribute(name);
		for (TaskAttribute candidate : data.getRoot().getAttributes().values()) {
			if (attribute == null && name.equalsIgnoreCase(candidate.getMetaData().getLabel())) {
				attribute = candidate;
			}
		}
		if (attribute == null) {
			throw new IllegalArgumentException("no attribute " + name);
		}
		Map<String, String> options = data.getAttributeMapper().getOptions(attribute);
		List<String> values = new ArrayList<String>();
		for (String value : "multiSelect".equals(attribute.getMetaData().getType()) ? Arrays.asList(assignment
				.substring(i + 1).split(",")) : Arrays.asList(assignment.substring(i + 1))) {
			for (Map.Entry<String, String> option : options.entrySet()) {
				if (!options.containsKey(value) && option.getValue().equals(value)) {
					value = option.getKey();
				}
			}
			values.add(value);
		}
		attribute.setValues(values);
		changed.add(attribute);
	}

	private static void printTask(TaskData data) {
		if (data == null) {
			print("not found");
			return;
		}
		print("task " + data.getTaskId() + " " + value(data, TaskAttribute.TASK_URL));
		for (TaskAttribute attribute : data.getRoot().getAttributes().values()) {
			String label = attribute.getMetaData().getLabel();
			List<String> values = attribute.getValues();
			boolean shown = TaskAttribute.KIND_DEFAULT.equals(attribute.getMetaData().getKind())
					|| RtcCoreAttributes.RELATED_ARTIFACT.equals(attribute.getId());
			if (!shown || label == null || values.isEmpty() || values.equals(Arrays.asList(""))) {
				continue;
			}
			if (TaskAttribute.TYPE_DATETIME.equals(attribute.getMetaData().getType())) {
				values = Arrays.asList(String.valueOf(data.getAttributeMapper().getDateValue(attribute)));
			}
			Map<String, String> options = data.getAttributeMapper().getOptions(attribute);
			List<String> texts = new ArrayList<String>();
			for (String value : values) {
				texts.add(options.containsKey(value) && !options.get(value).equals(value) ? value + " ("
						+ options.get(value) + ")" : value);
			}
			print(label + ": " + String.join(", ", texts));
		}
		for (TaskAttribute attribute : data.getAttributeMapper().getAttributesByType(data, TaskAttribute.TYPE_COMMENT)) {
			TaskCommentMapper comment = TaskCommentMapper.createFrom(attribute);
			print("comment " + comment.getNumber() + " by " + comment.getAuthor().getPersonId() + ": "
					+ comment.getText());
		}
		for (TaskAttribute attribute : data.getAttributeMapper().getAttributesByType(data,
				TaskAttribute.TYPE_ATTACHMENT)) {
			TaskAttachmentMapper attachment = TaskAttachmentMapper.createFrom(attribute);
			print("attachment " + attachment.getFileName() + " (" + attachment.getLength() + " bytes, "
					+ attachment.getContentType() + ") " + attachment.getDescription());
		}
	}
}
