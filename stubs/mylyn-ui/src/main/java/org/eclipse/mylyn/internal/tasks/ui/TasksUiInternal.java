/*
 * Stand-in of Mylyn's TasksUiInternal (org.eclipse.mylyn.internal.tasks.ui): opening tasks in the task editor.
 */
package org.eclipse.mylyn.internal.tasks.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.internal.tasks.core.ITasksCoreConstants;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.ITaskDataWorkingCopy;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditor;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Puts task data into the task model and opens the task editor on it.
 */
public final class TasksUiInternal {

	private static int newTaskCount;

	private TasksUiInternal() {
	}

	/**
	 * Creates an outgoing new task for the task data and opens it in the task editor.
	 */
	public static IEditorPart createAndOpenNewTask(TaskData taskData) {
		TaskTask task = new TaskTask(taskData.getConnectorKind(), taskData.getRepositoryUrl(), "new" //$NON-NLS-1$
				+ (++newTaskCount));
		task.setAttribute(ITasksCoreConstants.ATTRIBUTE_OUTGOING_NEW_CONNECTOR_KIND, taskData.getConnectorKind());
		task.setAttribute(ITasksCoreConstants.ATTRIBUTE_OUTGOING_NEW_REPOSITORY_URL, taskData.getRepositoryUrl());
		task.setSummary("New Task"); //$NON-NLS-1$
		TasksUiPlugin.getTaskList().addTask(task);
		try {
			ITaskDataWorkingCopy workingCopy = TasksUiPlugin.getTaskDataManager().createWorkingCopy(task, taskData);
			workingCopy.save(null, null);
		} catch (CoreException e) {
			StatusHandler.log(e.getStatus());
			return null;
		}
		return openTask(task);
	}

	/**
	 * Stores the task data of a repository task in the task model and opens the task editor on it.
	 */
	public static IEditorPart openTask(TaskRepository repository, TaskData taskData) throws CoreException {
		ITask task = TasksUiPlugin.getRepositoryModel().createTask(repository, taskData.getTaskId());
		TasksUiPlugin.getTaskList().addTask(task);
		TasksUiPlugin.getTaskDataManager().putUpdatedTaskData(task, taskData, true);
		TasksUiPlugin.getTaskDataManager().setTaskRead(task, true);
		return openTask(task);
	}

	/**
	 * Opens the task in the task editor of the active workbench page.
	 */
	public static IEditorPart openTask(ITask task) {
		TaskRepository repository = TasksUiPlugin.getRepositoryManager().getRepository(task.getConnectorKind(),
				task.getRepositoryUrl());
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		try {
			return page.openEditor(new TaskEditorInput(repository, task), TaskEditor.ID_EDITOR);
		} catch (PartInitException e) {
			StatusHandler.log(new Status(IStatus.ERROR, TasksUiPlugin.ID_PLUGIN, e.getMessage(), e));
			return null;
		}
	}

}
