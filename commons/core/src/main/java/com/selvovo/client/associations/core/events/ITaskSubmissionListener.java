package com.selvovo.client.associations.core.events;

import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskData;

/**
 * Told by {@link TaskSubmissionNotifier} when a connector has submitted a task to its repository.
 */
public interface ITaskSubmissionListener {

	/**
	 * @param completionStateChanged
	 *            true if the submission completed or reopened the task
	 * @param taskData
	 *            the submitted task data
	 * @param repository
	 *            the repository the task was submitted to
	 * @param connector
	 *            the connector that submitted it
	 */
	void taskSubmitted(boolean completionStateChanged, TaskData taskData, TaskRepository repository,
			AbstractRepositoryConnector connector);

}
