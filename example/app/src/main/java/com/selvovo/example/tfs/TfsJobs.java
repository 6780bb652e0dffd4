package com.selvovo.example.tfs;

import static com.selvovo.example.JobOutput.print;
import static com.selvovo.example.JobOutput.printRefusal;
import static com.selvovo.example.JobOutput.value;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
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
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;

import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.microsoft.tfs.core.clients.workitem.files.AttachmentFactory;
import com.selvovo.client.associations.core.TaskAssociationsUtil;
import com.selvovo.client.associations.core.TaskRelation;
import com.selvovo.client.associations.core.TaskRelationKind;
import com.selvovo.client.associations.core.events.TaskSubmissionNotifier;
import com.selvovo.commons.tasks.core.RepositoryConnectorAdapter;
import com.selvovo.commons.tasks.core.TaskRepositoryAuthenticationService;
import com.selvovo.example.ExampleApplication;
import com.selvovo.example.Jobs;
import com.selvovo.internal.microsoft.tfs.core.TFSRepositoryConnector;
import com.selvovo.internal.microsoft.tfs.core.TFSRepositoryMigrator;
import com.selvovo.internal.microsoft.tfs.core.TFSTaskRelationUtil;
import com.selvovo.internal.microsoft.tfs.core.TFSUtil;
import com.selvovo.internal.microsoft.tfs.core.client.TFSClient;
import com.selvovo.internal.microsoft.tfs.core.client.TFSCustomAssociation;
import com.selvovo.internal.microsoft.tfs.core.client.TFSCustomAssociation.AssociationType;
import com.selvovo.internal.microsoft.tfs.core.client.TFSTaskDataUtil;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.ProjectConfiguration;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.TFSQuery;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.TFSRepositoryConfiguration;

/**
 * The jobs of the TFS connector. Where the connector's entry point is behind the licence check, the job shows the
 * refusal and then runs what the entry point runs after the check.
 * <p>
 * Jobs: <code>validate [user password]</code>, <code>credentials &lt;user&gt; &lt;password&gt;</code>,
 * <code>configuration</code>, <code>projects</code>, <code>queries &lt;project&gt;</code>,
 * <code>query &lt;query guid&gt;</code>, <code>open &lt;task id&gt;</code>,
 * <code>create &lt;project&gt; &lt;type&gt; &lt;summary&gt; &lt;description&gt; [attribute=value]... [as=variable]</code>,
 * <code>subtask &lt;parent task id&gt; &lt;summary&gt; [attribute=value]... [as=variable]</code>,
 * <code>update &lt;task id&gt; [attribute=value]... [comment=text] [related=task id] [child=task id]
 * [hyperlink=url] [association=KIND:url]</code>, <code>attach &lt;task id&gt; &lt;file&gt; [description]</code>,
 * <code>download &lt;task id&gt; &lt;file&gt;</code>, <code>delete &lt;task id&gt;</code>,
 * <code>migrate [category]</code>, <code>urls &lt;task id&gt;</code>. Attributes are named by id (a TFS field
 * reference name for the others) or label.
 */
public class TfsJobs implements Jobs {

	private final TFSRepositoryConnector connector = new TFSRepositoryConnector();

	public AbstractRepositoryConnector getConnector() {
		return connector;
	}

	public boolean run(TaskRepository repository, String job, List<String> args) throws Exception {
		IProgressMonitor monitor = new NullProgressMonitor();
		TFSClient client = connector.getClient(repository);
		switch (job) {
		case "validate":
			validate(repository, args, monitor);
			return true;
		case "credentials":
			TaskRepositoryAuthenticationService service = (TaskRepositoryAuthenticationService) connector
					.getAdapter(TaskRepositoryAuthenticationService.class);
			print(args.get(0) + ": " + (service.validate(repository, new AuthenticationCredentials(args.get(0), args
					.get(1))) ? "credentials accepted" : "credentials rejected"));
			return true;
		case "configuration":
			connector.updateRepositoryConfiguration(repository, monitor);
			TFSRepositoryConfiguration configuration = client.getRepositoryConfiguration();
			print("server " + configuration.getServerVersion() + ", projects "
					+ new TreeSet<String>(configuration.getProjectOptions().keySet()) + ", link types "
					+ configuration.getAvailableLinkTypes());
			return true;
		case "projects":
			RepositoryConnectorAdapter adapter = (RepositoryConnectorAdapter) connector
					.getAdapter(RepositoryConnectorAdapter.class);
			print("projects " + new TreeSet<String>(adapter.getProjects(repository, monitor).keySet()));
			return true;
		case "queries":
			queries(repository, client, args.get(0), monitor);
			return true;
		case "query":
			query(repository, client, args.get(0), monitor);
			return true;
		case "open":
			printTask(connector.getTaskData(repository, args.get(0), monitor));
			return true;
		case "create":
			create(repository, client, args, monitor);
			return true;
		case "subtask":
			subtask(repository, client, args, monitor);
			return true;
		case "update":
			update(repository, client, args, monitor);
			return true;
		case "attach":
			attach(repository, client, args, monitor);
			return true;
		case "download":
			download(repository, args.get(0), new File(args.get(1)), monitor);
			return true;
		case "delete":
			IStatus status = connector.deleteTask(repository, task(repository, args.get(0)), monitor);
			print("deleted " + args.get(0) + ": " + status.getMessage());
			return true;
		case "migrate":
			TaskRepository copy = new TaskRepository(repository.getConnectorKind(), repository.getRepositoryUrl());
			copy.setCategory(args.isEmpty() ? null : args.get(0));
			boolean migrated = new TFSRepositoryMigrator().migrateRepository(copy);
			print("category " + (args.isEmpty() ? null : args.get(0)) + " -> " + copy.getCategory() + ", migrated "
					+ migrated);
			return true;
		case "urls":
			urls(repository, args.get(0));
			return true;
		default:
			return false;
		}
	}

	private static TaskTask task(TaskRepository repository, String taskId) {
		return new TaskTask(repository.getConnectorKind(), repository.getRepositoryUrl(), taskId);
	}

	private void validate(TaskRepository repository, List<String> args, IProgressMonitor monitor) {
		TaskRepository login = repository;
		if (args.size() > 1) {
			login = new TaskRepository(repository.getConnectorKind(), repository.getRepositoryUrl());
			login.setCredentials(AuthenticationType.REPOSITORY, new AuthenticationCredentials(args.get(0), args
					.get(1)), false);
		}
		try {
			connector.validateConnection(login, monitor);
			print("logged in as " + connector.getClient(login).getUsernameFromConnection(login, monitor));
		} catch (CoreException e) {
			print("login refused, code " + e.getStatus().getCode() + ": " + e.getStatus().getMessage());
		}
	}

	private void queries(TaskRepository repository, TFSClient client, String project, IProgressMonitor monitor)
			throws CoreException {
		client.ensureProjectHasDetails(project, repository, monitor);
		ProjectConfiguration configuration = client.getRepositoryConfiguration().getProject(project);
		client.updateProjectQueries(configuration, repository, monitor);
		for (boolean team : new boolean[] { true, false }) {
			for (TFSQuery query : client.getRepositoryConfiguration().getScopedQueries(configuration.getGuid(), team)) {
				print((team ? "Team Queries/" : "My Queries/") + query.getName() + " (" + query.getGuid() + ")");
			}
		}
	}

	private void query(TaskRepository repository, TFSClient client, String guid, IProgressMonitor monitor)
			throws Exception {
		RepositoryQuery query = new RepositoryQuery(connector.getConnectorKind(), guid);
		query.setAttribute("query.guid", guid); // as the query page sets it
		final List<TaskData> results = new ArrayList<TaskData>();
		TaskDataCollector collector = new TaskDataCollector() {
			@Override
			public void accept(TaskData taskData) {
				results.add(taskData);
			}
		};
		IStatus status = connector.performQuery(repository, query, collector, null, monitor);
		print("performQuery: " + status.getMessage() + "; running behind the licence check");
		client.performQuery(repository, query, collector, monitor);
		print(results.size() + " work items");
		for (TaskData data : results) {
			print(data.getTaskId() + " #" + value(data, TaskAttribute.TASK_KEY) + " [" + value(data, "task.common.kind")
					+ ", " + value(data, TaskAttribute.STATUS) + "] " + value(data, TaskAttribute.SUMMARY));
		}
	}

	private TaskData newTaskData(TaskRepository repository) {
		return new TaskData(connector.getTaskDataHandler().getAttributeMapper(repository),
				connector.getConnectorKind(), repository.getRepositoryUrl(), "");
	}

	private void create(TaskRepository repository, TFSClient client, List<String> args, IProgressMonitor monitor)
			throws Exception {
		final String project = args.get(0);
		final String type = args.get(1);
		TaskData data = newTaskData(repository);
		connector.getTaskDataHandler().initializeTaskData(repository, data, new TaskMapping() {
			@Override
			public String getProduct() {
				return project;
			}

			@Override
			public String getTaskKind() {
				return type;
			}
		}, monitor);
		data.getRoot().getMappedAttribute(TaskAttribute.SUMMARY).setValue(args.get(2));
		data.getRoot().getMappedAttribute(TaskAttribute.DESCRIPTION).setValue(args.get(3));
		post(repository, client, data, args.subList(4, args.size()), monitor);
	}

	private void subtask(TaskRepository repository, TFSClient client, List<String> args, IProgressMonitor monitor)
			throws Exception {
		TaskData data = newTaskData(repository);
		connector.getTaskDataHandler().initializeSubTaskData(repository, data,
				connector.getTaskData(repository, args.get(0), monitor), monitor);
		data.getRoot().getMappedAttribute(TaskAttribute.SUMMARY).setValue(args.get(1));
		post(repository, client, data, args.subList(2, args.size()), monitor);
	}

	/** Creates the new task as postTaskData does behind the licence check. */
	private void post(TaskRepository repository, TFSClient client, TaskData data, List<String> args,
			IProgressMonitor monitor) throws Exception {
		String variable = null;
		for (String arg : args) {
			if (arg.startsWith("as=")) {
				variable = arg.substring(3);
			} else {
				setValue(data, arg, new HashSet<TaskAttribute>());
			}
		}
		printRefusal(() -> connector.getTaskDataHandler().postTaskData(repository, data, null, monitor));
		RepositoryResponse response = client.createNewWorkItem(repository, data, false, monitor);
		print("created " + response.getTaskId() + " (work item " + TFSUtil.getWorkitemIdFromCompositeTaskId(response
				.getTaskId()) + ")");
		if (variable != null) {
			ExampleApplication.setVariable(variable, response.getTaskId());
		}
	}

	private void update(TaskRepository repository, TFSClient client, List<String> args, IProgressMonitor monitor)
			throws Exception {
		TaskData data = connector.getTaskData(repository, args.get(0), monitor);
		Set<TaskAttribute> changed = new HashSet<TaskAttribute>();
		TaskAttribute associations = TFSTaskRelationUtil.getAssociationsRoot(data);
		for (String arg : args.subList(1, args.size())) {
			int i = arg.indexOf('=');
			String name = arg.substring(0, i);
			String value = arg.substring(i + 1);
			if (name.equals("comment")) {
				data.getRoot().getMappedAttribute(TaskAttribute.COMMENT_NEW).setValue(value);
				changed.add(data.getRoot().getMappedAttribute(TaskAttribute.COMMENT_NEW));
			} else if (name.equals("related") || name.equals("child")) {
				boolean child = name.equals("child");
				TFSTaskRelationUtil.addAssociationToTaskData(new TFSCustomAssociation(child ? AssociationType.CHILD
						: AssociationType.RELATED, child ? "Child" : "Related", child ? 2 : 1, connector.getTaskUrl(
						repository.getRepositoryUrl(), value), false, true, null), data);
				changed.add(associations);
			} else if (name.equals("hyperlink")) {
				TFSTaskRelationUtil.addAssociationToTaskData(new TFSCustomAssociation(AssociationType.WEBLINK,
						"Hyperlink", 0, value, false, true, null), data);
				changed.add(associations);
			} else if (name.equals("association")) {
				// a relation to another system, as the associations part sets it: KIND:url
				TaskRelationKind kind = TaskRelationKind.valueOf(value.substring(0, value.indexOf(':')));
				String relation = new TaskRelation(kind, "web", value.substring(value.indexOf(':') + 1)).toString();
				if (kind == TaskRelationKind.PROXY) {
					associations.setValue(relation);
				} else {
					TFSTaskRelationUtil.addAssociationToTaskData(TFSCustomAssociation.createFromRelation(
							TaskAssociationsUtil.getRelationFromRelationString(relation)), data);
				}
				changed.add(associations);
			} else {
				setValue(data, arg, changed);
			}
		}
		printRefusal(() -> connector.getTaskDataHandler().postTaskData(repository, data, changed, monitor));
		WorkItem workItem = client.getWorkItem(repository, data.getTaskId(), monitor);
		RepositoryResponse response = client.postTaskData(data, changed, workItem, false, repository, monitor);
		TaskSubmissionNotifier.getInstance().taskSubmitted(TFSTaskDataUtil.completionStateChanged(data, repository),
				data, repository, connector);
		print("updated " + response.getTaskId());
		printTask(connector.getTaskData(repository, args.get(0), monitor));
	}

	private void attach(TaskRepository repository, TFSClient client, List<String> args, IProgressMonitor monitor)
			throws Exception {
		final File file = new File(args.get(1));
		final String description = args.size() > 2 ? args.get(2) : "";
		AbstractTaskAttachmentSource source = new AbstractTaskAttachmentSource() {
			@Override
			public InputStream createInputStream(IProgressMonitor m) throws CoreException {
				try {
					return new FileInputStream(file);
				} catch (FileNotFoundException e) {
					throw new CoreException(new org.eclipse.core.runtime.Status(IStatus.ERROR, "com.selvovo.example",
							e.getMessage(), e));
				}
			}

			@Override
			public String getContentType() {
				return "application/octet-stream";
			}

			@Override
			public String getDescription() {
				return description;
			}

			@Override
			public long getLength() {
				return file.length();
			}

			@Override
			public String getName() {
				return file.getName();
			}

			@Override
			public boolean isLocal() {
				return true;
			}
		};
		printRefusal(() -> connector.getTaskAttachmentHandler().postContent(repository, task(repository, args.get(0)),
				source, null, null, monitor));
		// what postContent runs behind the check: the file goes into the work item, saved with it
		WorkItem workItem = client.getWorkItem(repository, args.get(0), monitor);
		workItem.getAttachments().add(AttachmentFactory.newAttachment(file, description));
		workItem.save();
		print("attached " + file.getName() + " (" + file.length() + " bytes)");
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
		try (InputStream in = connector.getTaskAttachmentHandler().getContent(repository, task(repository, taskId),
				found, monitor)) {
			long size = Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			print("downloaded " + TaskAttachmentMapper.createFrom(found).getFileName() + " to " + file + " (" + size
					+ " bytes)");
		}
	}

	private void urls(TaskRepository repository, String taskId) {
		String url = connector.getTaskUrl(repository.getRepositoryUrl(), taskId);
		print("task url " + url);
		print("task id from it " + connector.getTaskIdFromTaskUrl(url) + ", repository "
				+ connector.getRepositoryUrlFromTaskUrl(url));
		print("authenticated url " + connector.getAuthenticatedUrl(repository, task(repository, taskId)));
		String project = connector.getClient(repository).getRepositoryConfiguration().getProjectByGuid(
				TFSUtil.getProjectIdFromCompositeTaskId(taskId)).getProjectName();
		String url2012 = repository.getRepositoryUrl() + "/" + project + "/_workitems#id="
				+ TFSUtil.getWorkitemIdFromCompositeTaskId(taskId) + "&_a=edit";
		print("2012 form " + url2012 + " -> " + connector.getTaskIdFromTaskUrl(url2012));
	}

	/** Sets attribute=value; attribute by id or label, value by option key or label. */
	private static void setValue(TaskData data, String assignment, Set<TaskAttribute> changed) {
		int i = assignment.indexOf('=');
		String name = assignment.substring(0, i);
		String value = assignment.substring(i + 1);
		TaskAttribute attribute = data.getRoot().getMappedAttribute(name);
		for (TaskAttribute candidate : data.getRoot().getAttributes().values()) {
			String label = candidate.getMetaData().getLabel();
			if (attribute == null && label != null && name.equalsIgnoreCase(label.replaceAll(":$", ""))) {
				attribute = candidate;
			}
		}
		if (attribute == null) {
			throw new IllegalArgumentException("no attribute " + name);
		}
		for (Map.Entry<String, String> option : data.getAttributeMapper().getOptions(attribute).entrySet()) {
			if (option.getValue().equals(value)) {
				value = option.getKey();
			}
		}
		attribute.setValue(value);
		changed.add(attribute);
	}

	private static void printTask(TaskData data) {
		print("task " + data.getTaskId() + " " + value(data, TaskAttribute.TASK_URL));
		for (TaskAttribute attribute : data.getRoot().getAttributes().values()) {
			String label = attribute.getMetaData().getLabel();
			if (label == null || attribute.getValues().isEmpty() || attribute.getValue().isEmpty()
					|| TaskAttribute.TYPE_COMMENT.equals(attribute.getMetaData().getType())
					|| TaskAttribute.TYPE_ATTACHMENT.equals(attribute.getMetaData().getType())) {
				continue;
			}
			print(label + ": " + attribute.getValue());
		}
		for (TaskAttribute attribute : data.getAttributeMapper().getAttributesByType(data, TaskAttribute.TYPE_COMMENT)) {
			TaskCommentMapper comment = TaskCommentMapper.createFrom(attribute);
			print("comment " + comment.getNumber() + " by " + comment.getAuthor().getPersonId() + ": "
					+ comment.getText());
		}
		for (TaskAttribute attribute : data.getAttributeMapper().getAttributesByType(data,
				TaskAttribute.TYPE_ATTACHMENT)) {
			TaskAttachmentMapper attachment = TaskAttachmentMapper.createFrom(attribute);
			print("attachment " + attachment.getAttachmentId() + " " + attachment.getFileName() + " ("
					+ attachment.getLength() + " bytes) " + attachment.getDescription());
		}
		for (AssociationType type : AssociationType.values()) {
			for (TFSCustomAssociation association : TFSTaskRelationUtil.getTFSCustomAssociations(data, type)) {
				print("link " + type + " " + association.getName() + ": " + association.getUri());
			}
		}
	}
}
