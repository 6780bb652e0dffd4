/*
 * Stand-in of Mylyn's TaskEditorInput (org.eclipse.mylyn.tasks.ui.editors): only the members the connectors
 * and the stand-in's editor use.
 */
package org.eclipse.mylyn.tasks.ui.editors;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.TasksUiImages;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input of the task editor: a task of a repository.
 */
public class TaskEditorInput extends PlatformObject implements IEditorInput {

	private final TaskRepository taskRepository;

	private final ITask task;

	public TaskEditorInput(TaskRepository taskRepository, ITask task) {
		this.taskRepository = taskRepository;
		this.task = task;
	}

	public ITask getTask() {
		return task;
	}

	public TaskRepository getTaskRepository() {
		return taskRepository;
	}

	public boolean exists() {
		return task != null;
	}

	public ImageDescriptor getImageDescriptor() {
		return TasksUiImages.TASK;
	}

	public String getName() {
		String key = task.getTaskKey();
		return (key != null ? key + ": " : "") + task.getSummary(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public IPersistableElement getPersistable() {
		// Always null in this stub, so the workbench never saves this input to restore the editor
		// later; Mylyn's input supplies a persistable element for it.
		return null;
	}

	public String getToolTipText() {
		return getName();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TaskEditorInput && task.equals(((TaskEditorInput) obj).task);
	}

	@Override
	public int hashCode() {
		return task.hashCode();
	}

}
