/*
 * Stand-in of Mylyn's TasksUiPlugin (org.eclipse.mylyn.tasks.ui): only the members the connectors and
 * the stand-in's own classes use. It holds Mylyn's real core task model (repository manager, task list,
 * task data manager, job factory) for the life of the JVM.
 */
package org.eclipse.mylyn.internal.tasks.ui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.internal.tasks.core.ITaskJobFactory;
import org.eclipse.mylyn.internal.tasks.core.RepositoryModel;
import org.eclipse.mylyn.internal.tasks.core.TaskActivityManager;
import org.eclipse.mylyn.internal.tasks.core.TaskJobFactory;
import org.eclipse.mylyn.internal.tasks.core.TaskList;
import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.internal.tasks.core.data.SynchronizationManger;
import org.eclipse.mylyn.internal.tasks.core.data.TaskDataManager;
import org.eclipse.mylyn.internal.tasks.core.data.TaskDataStore;
import org.eclipse.mylyn.tasks.ui.AbstractRepositoryConnectorUi;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The Tasks UI plug-in: owner of the shared task model.
 */
public class TasksUiPlugin extends AbstractUIPlugin {

	public static final String ID_PLUGIN = "org.eclipse.mylyn.tasks.ui"; //$NON-NLS-1$

	private static TasksUiPlugin plugin;

	private static TaskRepositoryManager repositoryManager;

	private static TaskList taskList;

	private static RepositoryModel repositoryModel;

	private static TaskDataManager taskDataManager;

	private static TaskJobFactory taskJobFactory;

	private static boolean connectorUisRead;

	private static final Map<String, AbstractRepositoryConnectorUi> connectorUis = new HashMap<String, AbstractRepositoryConnectorUi>();

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Mylyn's real plug-in builds the task model in start(). This stub builds it on the first call
	 * of any of the model getters instead, so the model also exists when the bundle was never
	 * started. It does not load a saved task list from disk.
	 */
	private static synchronized void initModel() {
		if (repositoryManager != null) {
			return;
		}
		repositoryManager = new TaskRepositoryManager();
		taskList = new TaskList();
		repositoryModel = new RepositoryModel(taskList, repositoryManager);
		TaskActivityManager activityManager = new TaskActivityManager(repositoryManager, taskList);
		taskDataManager = new TaskDataManager(new TaskDataStore(repositoryManager), repositoryManager, taskList,
				activityManager, new SynchronizationManger(repositoryModel));
		taskDataManager.setDataPath(getDataDirectory().getAbsolutePath());
		taskJobFactory = new TaskJobFactory(taskList, taskDataManager, repositoryManager, repositoryModel);
	}

	/**
	 * Without a started plug-in in a running platform, task data goes to a new temporary directory
	 * each time the model is built, so a later run does not find it.
	 */
	private static File getDataDirectory() {
		try {
			if (plugin != null && Platform.isRunning()) {
				return plugin.getStateLocation().append("tasks").toFile(); //$NON-NLS-1$
			}
			return Files.createTempDirectory("mylyn-tasks").toFile(); //$NON-NLS-1$
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static TaskRepositoryManager getRepositoryManager() {
		initModel();
		return repositoryManager;
	}

	public static TaskList getTaskList() {
		initModel();
		return taskList;
	}

	public static RepositoryModel getRepositoryModel() {
		initModel();
		return repositoryModel;
	}

	public static TaskDataManager getTaskDataManager() {
		initModel();
		return taskDataManager;
	}

	public static ITaskJobFactory getTaskJobFactory() {
		initModel();
		return taskJobFactory;
	}

	/**
	 * Returns the UI of the connector; the <code>connectorUi</code> elements of the extension point
	 * <code>org.eclipse.mylyn.tasks.ui.repositories</code> are read on first use.
	 */
	public static AbstractRepositoryConnectorUi getConnectorUi(String connectorKind) {
		synchronized (connectorUis) {
			if (!connectorUisRead && Platform.getExtensionRegistry() != null) {
				connectorUisRead = true;
				for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(
						ID_PLUGIN + ".repositories")) { //$NON-NLS-1$
					if ("connectorUi".equals(element.getName())) { //$NON-NLS-1$
						try {
							AbstractRepositoryConnectorUi connectorUi = (AbstractRepositoryConnectorUi) element
									.createExecutableExtension("class"); //$NON-NLS-1$
							connectorUis.putIfAbsent(connectorUi.getConnectorKind(), connectorUi);
						} catch (CoreException | RuntimeException e) {
							StatusHandler.log(new Status(IStatus.ERROR, ID_PLUGIN, "Could not load connector UI " //$NON-NLS-1$
									+ element.getAttribute("class"), e)); //$NON-NLS-1$
						}
					}
				}
			}
			return connectorUis.get(connectorKind);
		}
	}

}
