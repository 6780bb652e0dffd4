/*
 * Builds a task editor page for tests without a running workbench editor. The constructor
 * registers a minimal connector and repository once per kind, then creates fresh task data with a
 * long rich text description and a shell. Tests may add attributes to taskData before calling
 * open. open saves that data as the task's working copy and creates the page's controls in the
 * shell. attribute reads through the page, so it needs open first, and dispose closes the shell.
 */
package com.selvovo.commons.ui.test;

import java.lang.reflect.Proxy;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.mylyn.tasks.core.sync.ISynchronizationSession;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPage;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditor;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditorInput;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorSite;

/**
 * A task editor page over a task whose data is in the task data manager, shown in a shell.
 */
class TaskEditorFixture {

	static final String KIND = "test.kind"; //$NON-NLS-1$

	/**
	 * Counts the fixtures created so far so that each gets a distinct task id: the first "1", the
	 * next "2", and so on.
	 */
	private static int count;

	/**
	 * Each fixture builds its own repository object, but only the one built while the kind has no
	 * connector is registered with the manager.
	 */
	final TaskRepository repository = new TaskRepository(KIND, "http://localhost/test"); //$NON-NLS-1$

	final TaskData taskData;

	final Shell shell;

	/**
	 * Set by open; null until then.
	 */
	AbstractTaskEditorPage page;

	TaskEditorFixture() {
		// The repository manager outlives each test, so the connector and repository are
		// registered only while the kind has no connector yet.
		if (TasksUiPlugin.getRepositoryManager().getRepositoryConnector(KIND) == null) {
			TasksUiPlugin.getRepositoryManager().addRepositoryConnector(new TestConnector());
			TasksUiPlugin.getRepositoryManager().addRepository(repository);
		}
		// Uses a plain attribute mapper and the next counter value as task id, so tasks of
		// successive fixtures do not share a working copy.
		taskData = new TaskData(new TaskAttributeMapper(repository), KIND, repository.getRepositoryUrl(), "" //$NON-NLS-1$
				+ (++count));
		TaskAttribute description = taskData.getRoot().createAttribute(TaskAttribute.DESCRIPTION);
		// Gives the description the long rich text type before the data is stored, so the page
		// sees it with that type.
		description.getMetaData().setType(TaskAttribute.TYPE_LONG_RICH_TEXT);
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
	}

	TaskAttribute attribute(String id) {
		// Reads through the page's model rather than taskData, so it sees the values the editors
		// wrote; page is null before open.
		return page.getModel().getTaskData().getRoot().getAttribute(id);
	}

	/**
	 * Stores the task data as the task's working copy and opens the page on it.
	 */
	AbstractTaskEditorPage open() throws CoreException {
		TaskTask task = new TaskTask(KIND, repository.getRepositoryUrl(), taskData.getTaskId());
		// The task is put in the task list and its data saved as a working copy before the page
		// exists, so the page is built over the stored data.
		TasksUiPlugin.getTaskList().addTask(task);
		TasksUiPlugin.getTaskDataManager().createWorkingCopy(task, taskData).save(null, null);
		TaskEditor editor = new TaskEditor();
		// An empty anonymous subclass is enough, since the page class is abstract but has no
		// abstract methods to supply.
		page = new AbstractTaskEditorPage(editor, KIND) {
		};
		// The proxy site answers getShell with the fixture's shell, false for every boolean method
		// and null for everything else. Returning false rather than null avoids the unboxing
		// failure a null would cause for a boolean result.
		IEditorSite site = (IEditorSite) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IEditorSite.class }, (proxy, method, args) -> {
					if (method.getName().equals("getShell")) { //$NON-NLS-1$
						return shell;
					}
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
		page.init(site, new TaskEditorInput(repository, task));
		// The page's parts are created in the shell before it is opened.
		page.createPartControl(shell);
		shell.open();
		return page;
	}

	void dispose() {
		// Only the shell is disposed, and the page's controls go with it.
		shell.dispose();
	}

	/**
	 * A connector that only gives its kind an attribute mapper, so that task data of the kind can be stored.
	 */
	private static class TestConnector extends AbstractRepositoryConnector {

		/**
		 * The handler's mapper lets task data of this kind be built and stored; initializeTaskData
		 * declines and posting throws.
		 */
		private final AbstractTaskDataHandler handler = new AbstractTaskDataHandler() {
			@Override
			public TaskAttributeMapper getAttributeMapper(TaskRepository repository) {
				return new TaskAttributeMapper(repository);
			}

			@Override
			public boolean initializeTaskData(TaskRepository repository, TaskData data, ITaskMapping mapping,
					IProgressMonitor monitor) {
				return false;
			}

			@Override
			public RepositoryResponse postTaskData(TaskRepository repository, TaskData data,
					Set<TaskAttribute> oldAttributes, IProgressMonitor monitor) {
				throw new UnsupportedOperationException();
			}
		};

		@Override
		public AbstractTaskDataHandler getTaskDataHandler() {
			return handler;
		}

		@Override
		public String getConnectorKind() {
			return KIND;
		}

		@Override
		public String getLabel() {
			return KIND;
		}

		@Override
		public boolean canCreateNewTask(TaskRepository repository) {
			return false;
		}

		@Override
		public boolean canCreateTaskFromKey(TaskRepository repository) {
			return false;
		}

		@Override
		public String getRepositoryUrlFromTaskUrl(String taskUrl) {
			// This kind has no task URLs, so each URL lookup returns null.
			return null;
		}

		@Override
		public TaskData getTaskData(TaskRepository repository, String taskId, IProgressMonitor monitor) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getTaskIdFromTaskUrl(String taskUrl) {
			return null;
		}

		@Override
		public String getTaskUrl(String repositoryUrl, String taskId) {
			return null;
		}

		@Override
		public boolean hasTaskChanged(TaskRepository repository, ITask task, TaskData data) {
			// Reports every task as unchanged.
			return false;
		}

		@Override
		public IStatus performQuery(TaskRepository repository, IRepositoryQuery query, TaskDataCollector collector,
				ISynchronizationSession session, IProgressMonitor monitor) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void updateRepositoryConfiguration(TaskRepository repository, IProgressMonitor monitor) {
		}

		@Override
		public void updateTaskFromTaskData(TaskRepository repository, ITask task, TaskData data) {
		}

	}

}
