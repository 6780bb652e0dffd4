package com.selvovo.client.associations.core.events;

import com.selvovo.commons.core.util.TasktopStatusHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskData;

/**
 * Tells the registered listeners about submitted tasks, e.g. so that relations to the task can be
 * updated. A failing listener is logged and does not affect the submission or the other listeners.
 */
public class TaskSubmissionNotifier {

	private static final TaskSubmissionNotifier instance = new TaskSubmissionNotifier();

	private final List<ITaskSubmissionListener> listeners = new CopyOnWriteArrayList<ITaskSubmissionListener>();

	private TaskSubmissionNotifier() {
	}

	public static TaskSubmissionNotifier getInstance() {
		return instance;
	}

	public void addListener(ITaskSubmissionListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ITaskSubmissionListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Tells every listener that the task was submitted.
	 */
	public void taskSubmitted(boolean completionStateChanged, TaskData taskData, TaskRepository repository,
			AbstractRepositoryConnector connector) {
		for (ITaskSubmissionListener listener : listeners) {
			try {
				listener.taskSubmitted(completionStateChanged, taskData, repository, connector);
			} catch (RuntimeException e) {
				TasktopStatusHandler.log(new Status(IStatus.ERROR, "com.selvovo.commons.core", //$NON-NLS-1$
						"Task submission listener failed", e)); //$NON-NLS-1$
			}
		}
	}
}
