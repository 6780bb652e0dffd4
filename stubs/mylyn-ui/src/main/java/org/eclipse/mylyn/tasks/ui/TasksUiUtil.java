/*
 * Stand-in of Mylyn's TasksUiUtil (org.eclipse.mylyn.tasks.ui): only the members the connectors use.
 */
package org.eclipse.mylyn.tasks.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.internal.tasks.core.ITasksCoreConstants;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiInternal;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.PlatformUI;

/**
 * Task helpers for the UI.
 */
public final class TasksUiUtil {

	private TasksUiUtil() {
	}

	/**
	 * Returns true when the task is a new, not yet submitted task created for the given connector.
	 */
	public static boolean isOutgoingNewTask(ITask task, String connectorKind) {
		return connectorKind.equals(task.getAttribute(ITasksCoreConstants.ATTRIBUTE_OUTGOING_NEW_CONNECTOR_KIND));
	}

	/**
	 * Opens the URL in the system browser; logs it when no browser can be started.
	 */
	public static void openUrl(String location) {
		if (location == null || !Program.launch(location)) {
			StatusHandler.log(new Status(IStatus.WARNING, TasksUiPlugin.ID_PLUGIN, "Could not open URL: " //$NON-NLS-1$
					+ location));
		}
	}

	/**
	 * Fetches the task from the repository in a background job and opens it in the task editor.
	 */
	public static boolean openTask(final TaskRepository repository, final String taskId) {
		Job job = new Job("Opening task " + taskId) { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					final TaskData taskData = TasksUi.getRepositoryConnector(repository.getConnectorKind())
							.getTaskData(repository, taskId, monitor);
					PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
						try {
							TasksUiInternal.openTask(repository, taskData);
						} catch (CoreException e) {
							StatusHandler.log(e.getStatus());
						}
					});
					return Status.OK_STATUS;
				} catch (CoreException e) {
					return e.getStatus();
				}
			}
		};
		job.setUser(true);
		job.schedule();
		return true;
	}

}
