/*
 * Stand-in of Mylyn's TasksUi (org.eclipse.mylyn.tasks.ui): only the members the connectors and the
 * stand-in's own classes use. The repository manager it hands out is Mylyn's real TaskRepositoryManager.
 */
package org.eclipse.mylyn.tasks.ui;

import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryManager;

/**
 * Entry point to the tasks UI services.
 */
public final class TasksUi {

	private static final ITasksUiFactory uiFactory = new TasksUiFactory();

	private TasksUi() {
	}

	public static IRepositoryManager getRepositoryManager() {
		return TasksUiPlugin.getRepositoryManager();
	}

	public static AbstractRepositoryConnector getRepositoryConnector(String kind) {
		return getRepositoryManager().getRepositoryConnector(kind);
	}

	public static AbstractRepositoryConnectorUi getRepositoryConnectorUi(String kind) {
		return TasksUiPlugin.getConnectorUi(kind);
	}

	public static ITasksUiFactory getUiFactory() {
		return uiFactory;
	}

}
