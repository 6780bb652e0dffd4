/*
 * Stand-in of Mylyn's NewTaskWizard (org.eclipse.mylyn.tasks.ui.wizards): only the members the connectors call
 * or override.
 */
package org.eclipse.mylyn.tasks.ui.wizards;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiInternal;
import org.eclipse.mylyn.internal.tasks.ui.wizards.Messages;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Initializes new task data through the connector's task data handler and opens it in the task editor.
 */
public class NewTaskWizard extends Wizard implements INewWizard {

	private final TaskRepository taskRepository;

	private final ITaskMapping taskSelection;

	private TaskData taskData;

	public NewTaskWizard(TaskRepository taskRepository, ITaskMapping taskSelection) {
		this.taskRepository = taskRepository;
		this.taskSelection = taskSelection;
		setWindowTitle(Messages.NewTaskWizard_Create_task);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	public TaskRepository getTaskRepository() {
		return taskRepository;
	}

	public ITaskMapping getTaskSelection() {
		return taskSelection;
	}

	/**
	 * Returns the values the new task starts with; by default the selection the wizard was opened with.
	 */
	protected ITaskMapping getInitializationData() {
		return taskSelection;
	}

	/**
	 * Returns the task data the wizard created; null before it finished.
	 */
	public TaskData getTaskData() {
		return taskData;
	}

	@Override
	public boolean performFinish() {
		AbstractRepositoryConnector connector = TasksUi.getRepositoryConnector(taskRepository.getConnectorKind());
		final AbstractTaskDataHandler handler = connector.getTaskDataHandler();
		final TaskData newTaskData = new TaskData(handler.getAttributeMapper(taskRepository),
				taskRepository.getConnectorKind(), taskRepository.getRepositoryUrl(), ""); //$NON-NLS-1$
		final ITaskMapping initializationData = getInitializationData();
		try {
			getContainer().run(true, true, monitor -> {
				try {
					if (!handler.initializeTaskData(taskRepository, newTaskData, initializationData, monitor)) {
						throw new InvocationTargetException(new IllegalStateException(
								Messages.NewTaskWizard_Failed_to_initialize_task));
					}
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				}
			});
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			String message = cause instanceof CoreException ? ((CoreException) cause).getStatus().getMessage() : cause
					.getMessage();
			IWizardPage page = getContainer().getCurrentPage();
			if (page instanceof WizardPage) {
				((WizardPage) page).setMessage(message, IMessageProvider.ERROR);
			}
			return false;
		} catch (InterruptedException e) {
			return false;
		}
		taskData = newTaskData;
		TasksUiInternal.createAndOpenNewTask(newTaskData);
		return true;
	}

}
