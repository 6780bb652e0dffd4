package com.selvovo.internal.polarion.ui;

import com.selvovo.internal.polarion.core.PolarionCorePlugin;

import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class PolarionUiPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.selvovo.polarion.ui"; //$NON-NLS-1$

	// The shared instance
	private static PolarionUiPlugin plugin;

	/**
	 * The constructor
	 */
	public PolarionUiPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
	 * )
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The instance is set before listener registration, so getDefault is non-null from here
		// until stop.
		plugin = this;
		// The client manager hears repository changes only while the plugin runs. Stop removes it
		// in reverse order.
		TasksUi.getRepositoryManager().addListener(PolarionCorePlugin.getRepositoryConnector().getClientManager());
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
	 * )
	 */
	public void stop(BundleContext context) throws Exception {
		TasksUi.getRepositoryManager().removeListener(PolarionCorePlugin.getRepositoryConnector().getClientManager());
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static PolarionUiPlugin getDefault() {
		// Null before start and after stop.
		return plugin;
	}

}
