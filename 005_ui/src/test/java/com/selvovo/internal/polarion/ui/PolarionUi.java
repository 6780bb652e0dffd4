package com.selvovo.internal.polarion.ui;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import com.selvovo.internal.polarion.core.PolarionCoreConstants;
import com.selvovo.internal.polarion.core.PolarionCorePlugin;
import com.selvovo.internal.polarion.core.PolarionRepositoryConnector;
import com.selvovo.internal.polarion.core.PolarionTaskDataHandler;
import com.selvovo.internal.polarion.core.PolarionTaskMapping;
import com.selvovo.internal.polarion.core.client.PolarionClient;

/**
 * The Polarion connector registered with the task repository manager, a repository on the stand-in server and
 * work items made through the connector; jobs behind the licence check start behind it.
 */
final class PolarionUi {

	static final IProgressMonitor MONITOR = new NullProgressMonitor();

	static final String URL = "http://localhost/polarion-ui"; //$NON-NLS-1$

	private static TaskRepository repository;

	private PolarionUi() {
	}

	static PolarionRepositoryConnector connector() {
		return PolarionCorePlugin.getRepositoryConnector();
	}

	static TaskRepository repository(String password) {
		TaskRepository repository = new TaskRepository(PolarionCoreConstants.CONNECTOR_KIND, URL);
		repository.setCredentials(AuthenticationType.REPOSITORY, new AuthenticationCredentials("admin", password), //$NON-NLS-1$
				false);
		return repository;
	}

	/**
	 * The registered repository, with its configuration fetched.
	 */
	static synchronized TaskRepository repository() throws CoreException {
		if (repository == null) {
			repository = repository("admin"); //$NON-NLS-1$
			TaskRepositoryManager manager = TasksUiPlugin.getRepositoryManager();
			if (manager.getRepositoryConnector(PolarionCoreConstants.CONNECTOR_KIND) == null) {
				manager.addRepositoryConnector(connector());
			}
			manager.addRepository(repository);
			connector().updateRepositoryConfiguration(repository, MONITOR);
		}
		return repository;
	}

	static PolarionClient client() throws CoreException {
		return connector().getClientManager().getClient(repository());
	}

	/**
	 * Creates a defect in project elibrary through the task data handler, behind its licence check, and returns
	 * its task data as read from the server.
	 */
	static TaskData create(String summary) throws Exception {
		PolarionTaskDataHandler handler = connector().getTaskDataHandler();
		TaskData data = new TaskData(handler.getAttributeMapper(repository()), PolarionCoreConstants.CONNECTOR_KIND,
				URL, ""); //$NON-NLS-1$
		handler.initializeTaskData(repository(), data, new PolarionTaskMapping("elibrary", "defect"), MONITOR); //$NON-NLS-1$ //$NON-NLS-2$
		data.getRoot().getAttribute(TaskAttribute.SUMMARY).setValue(summary);
		data.getRoot().getAttribute(TaskAttribute.DESCRIPTION).setValue("<p>Pages <b>stick</b></p>"); //$NON-NLS-1$
		Method create = PolarionTaskDataHandler.class.getDeclaredMethod("createNewWorkItem", TaskRepository.class, //$NON-NLS-1$
				TaskData.class, IProgressMonitor.class);
		create.setAccessible(true);
		try {
			RepositoryResponse response = (RepositoryResponse) create.invoke(handler, repository(), data, MONITOR);
			return open(response.getTaskId());
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	static TaskData open(String taskId) throws Exception {
		return client().getTaskData(taskId, repository(), MONITOR);
	}

	/**
	 * An editor model over a working copy of the task data, as the task editor builds it.
	 */
	static TaskDataModel model(TaskData data) throws CoreException {
		ITask task = TasksUiPlugin.getRepositoryModel().createTask(repository(), data.getTaskId());
		TasksUiPlugin.getTaskList().addTask(task);
		TasksUiPlugin.getTaskDataManager().putUpdatedTaskData(task, data, true);
		return new TaskDataModel(repository(), task, TasksUiPlugin.getTaskDataManager().getWorkingCopy(task));
	}

	/**
	 * The first control of the type under the composite whose text (if any) starts with the given text.
	 */
	static <T extends Control> T find(Composite composite, Class<T> type, String text) {
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(textOf(child)))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String textOf(Control control) {
		try {
			return String.valueOf(control.getClass().getMethod("getText").invoke(control)).replace("&", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/**
	 * Handles events until the condition holds (or 10 seconds passed).
	 */
	static boolean waitFor(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> {
				});
				display.sleep();
			}
		}
		return condition.getAsBoolean();
	}

	/**
	 * All controls of the type under the composite, in the order they were created.
	 */
	static <T extends Control> List<T> findAll(Composite composite, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(findAll((Composite) child, type));
			}
		}
		return found;
	}

	/**
	 * Clicks the button with the text under the composite.
	 */
	static void press(Composite composite, String text) {
		Button button = find(composite, Button.class, text);
		if (button == null) {
			throw new AssertionError("no button " + text); //$NON-NLS-1$
		}
		if ((button.getStyle() & SWT.RADIO) != 0) {
			for (Control sibling : button.getParent().getChildren()) {
				if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0) {
					((Button) sibling).setSelection(sibling == button);
				}
			}
		}
		UiThread.shot(text);
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Opens the wizard in a dialog without blocking.
	 */
	static WizardDialog open(IWizard wizard) {
		WizardDialog dialog = new WizardDialog(
				Display.getCurrent().getActiveShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/**
	 * Once a shell with a control of the type and text opens, clicks its button with the given text.
	 */
	static AtomicBoolean whenOpened(Class<? extends Control> type, String text,
			String button) {
		AtomicBoolean pressed = new AtomicBoolean();
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed() && shell.isVisible() && find(shell, type, text) != null) {
						press(shell, button);
						pressed.set(true);
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		return pressed;
	}

}
