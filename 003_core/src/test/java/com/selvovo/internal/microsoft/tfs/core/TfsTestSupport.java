package com.selvovo.internal.microsoft.tfs.core;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

import com.selvovo.client.core.TasktopCoreUtil;
import com.selvovo.internal.microsoft.tfs.core.client.TFSClient;

/**
 * Joins the connector to a Mylyn repository manager and the seeded stand-in server, and runs the
 * steps behind the licence check as the task data handler would.
 */
class TfsTestSupport {

	static final String URL = "http://localhost:8080/tfs/DefaultCollection";

	static final TFSRepositoryConnector CONNECTOR;

	static final TaskRepository ALICE;

	static {
		CONNECTOR = new TFSRepositoryConnector();
		TaskRepositoryManager manager = new TaskRepositoryManager();
		manager.addRepositoryConnector(CONNECTOR);
		TasktopCoreUtil.setRepositoryManager(manager);
		ALICE = repository(URL, "CORP\\alice", "alice-pw");
		manager.addRepository(ALICE);
	}

	static TaskRepository repository(String url, String user, String password) {
		TaskRepository repository = new TaskRepository(TFSCoreConstants.CONNECTOR_KIND, url);
		repository.setCredentials(AuthenticationType.REPOSITORY, new AuthenticationCredentials(user, password), false);
		return repository;
	}

	static TFSClient client(TaskRepository repository) {
		return CONNECTOR.getClient(repository);
	}

	/** A new task initialized by the handler, with a summary and the given attribute values. */
	static TaskData newTask(TaskRepository repository, final String project, final String type, String summary,
			Map<String, String> values) throws CoreException {
		TaskData data = new TaskData(CONNECTOR.getTaskDataHandler().getAttributeMapper(repository),
				TFSCoreConstants.CONNECTOR_KIND, repository.getRepositoryUrl(), "");
		CONNECTOR.getTaskDataHandler().initializeTaskData(repository, data, new TaskMapping() {
			@Override
			public String getTaskKind() {
				return type;
			}

			@Override
			public String getProduct() {
				return project;
			}
		}, new NullProgressMonitor());
		data.getRoot().getAttribute(TaskAttribute.SUMMARY).setValue(summary);
		for (Map.Entry<String, String> value : values.entrySet()) {
			data.getRoot().getAttribute(value.getKey()).setValue(value.getValue());
		}
		return data;
	}

	/** Creates a work item as postTaskData does after the licence check; answers the task id. */
	static String create(TaskRepository repository, TaskData data) throws Exception {
		RepositoryResponse response = client(repository).createNewWorkItem(repository, data, false,
				new NullProgressMonitor());
		return response.getTaskId();
	}

	static String create(TaskRepository repository, String project, String type, String summary) throws Exception {
		return create(repository, newTask(repository, project, type, summary, Map.of()));
	}

	static TaskData get(TaskRepository repository, String taskId) throws CoreException {
		return CONNECTOR.getTaskData(repository, taskId, new NullProgressMonitor());
	}

	/** Submits the attributes with the given ids as changed, as postTaskData does after the licence check. */
	static RepositoryResponse submit(TaskRepository repository, TaskData data, String... changedIds)
			throws Exception {
		Set<TaskAttribute> old = new HashSet<>();
		for (String id : changedIds) {
			old.add(data.getRoot().getAttribute(id));
		}
		TFSClient client = client(repository);
		return client.postTaskData(data, old, client.getWorkItem(repository, data.getTaskId(),
				new NullProgressMonitor()), false, repository, new NullProgressMonitor());
	}
}
