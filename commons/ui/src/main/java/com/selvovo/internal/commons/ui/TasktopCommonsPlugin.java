package com.selvovo.internal.commons.ui;

import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import com.selvovo.client.core.TasktopCoreUtil;

/**
 * The shared UI library's plug-in. Its start gives the core library the workbench's repository manager.
 */
public class TasktopCommonsPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.selvovo.commons.ui"; //$NON-NLS-1$

	private static TasktopCommonsPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		TasktopCoreUtil.setRepositoryManager(TasksUi.getRepositoryManager());
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the started plug-in; null before start and after stop
	 */
	public static TasktopCommonsPlugin getDefault() {
		return plugin;
	}

}
