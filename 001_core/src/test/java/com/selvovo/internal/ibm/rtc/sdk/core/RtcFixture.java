package com.selvovo.internal.ibm.rtc.sdk.core;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskInitializationData;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

import com.selvovo.client.core.TasktopCoreUtil;

/**
 * Joins the connector as Mylyn does: one repository manager (also known to TasktopCoreUtil) holding the RTC
 * connector and a repository of the stand-in RTC server, logged in as alice.
 */
final class RtcFixture {

	static final String KIND = "com.selvovo.ibm.rtc.sdk";

	static final String URL = "http://localhost/rtc-tests";

	static RtcConnector connector;

	static TaskRepository repository;

	private RtcFixture() {
	}

	static synchronized void setUp() {
		if (connector == null) {
			TaskRepositoryManager manager = new TaskRepositoryManager();
			TasktopCoreUtil.setRepositoryManager(manager);
			connector = new RtcConnector();
			manager.addRepositoryConnector(connector);
			repository = new TaskRepository(KIND, URL);
			repository.setCredentials(AuthenticationType.REPOSITORY, new AuthenticationCredentials("alice", "alice-pw"),
					false);
			manager.addRepository(repository);
		}
	}

	static IProgressMonitor monitor() {
		return new NullProgressMonitor();
	}

	static RtcClient client() {
		return connector.getClient(repository);
	}

	/** New task data as the new-task wizard initializes it: project area, type, summary and description. */
	static TaskData newTaskData(final String project, String kind, String summary, String description)
			throws CoreException {
		TaskInitializationData mapping = new TaskInitializationData() {
			@Override
			public String getProduct() {
				return project;
			}
		};
		mapping.setTaskKind(kind);
		mapping.setSummary(summary);
		mapping.setDescription(description);
		RtcTaskDataHandler handler = connector.getTaskDataHandler();
		TaskData data = new TaskData(handler.getAttributeMapper(repository), KIND, URL, "");
		handler.initializeTaskData(repository, data, mapping, monitor());
		return data;
	}

	/** Creates a work item behind the licence check, as postTaskData does after it; returns its task id. */
	static String create(String project, String kind, String summary) throws CoreException {
		return client().createRtcTask(newTaskData(project, kind, summary, "<p>" + summary + "</p>"), monitor());
	}

	static TaskData read(String taskId) throws CoreException {
		return connector.getTaskData(repository, taskId, monitor());
	}

	static ITask task(String taskId) {
		return new TaskTask(KIND, URL, taskId);
	}

	static String value(TaskData data, String attributeId) {
		TaskAttribute attribute = data.getRoot().getMappedAttribute(attributeId);
		return attribute == null ? null : attribute.getValue();
	}

	/** Sets a value and records the attribute as changed. */
	static void set(TaskData data, Set<TaskAttribute> changed, String attributeId, String value) {
		TaskAttribute attribute = data.getRoot().getMappedAttribute(attributeId);
		attribute.setValue(value);
		changed.add(attribute);
	}

	static Set<TaskAttribute> changes() {
		return new HashSet<TaskAttribute>();
	}
}
