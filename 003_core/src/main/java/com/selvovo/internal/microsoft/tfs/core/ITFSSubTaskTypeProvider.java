package com.selvovo.internal.microsoft.tfs.core;

import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskData;

/**
 * Lets another plug-in choose the work item type for a new sub task. A null result means no choice
 * was contributed.
 */
public interface ITFSSubTaskTypeProvider {

	/**
	 * Returns the name of work item type to use for a sub task.
	 * 
	 * @param repository
	 *            the task repository the task data belongs to
	 * @param parentTaskData
	 *            the parent task to be used for determining the sub type name
	 * @return the name of work item type (e.g. "Task"), or <code>null</code> if not contributed.
	 */
	String getTaskTypeForSubTask(TaskRepository repository, TaskData parentTaskData);

}
