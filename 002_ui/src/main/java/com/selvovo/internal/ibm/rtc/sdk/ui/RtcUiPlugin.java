package com.selvovo.internal.ibm.rtc.sdk.ui;

import com.selvovo.internal.commons.ui.TasktopCommonsPlugin;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcConnector;
import com.selvovo.internal.ibm.rtc.sdk.core.RtcCorePlugin;

import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class RtcUiPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.selvovo.ibm.rtc.sdk.ui"; //$NON-NLS-1$

	// The shared instance
	private static RtcUiPlugin plugin;

	/**
	 * The constructor
	 */
	public RtcUiPlugin() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Activates the commons plug-in before this plug-in publishes itself or registers any
		// listener.
		ensureTasktopCommonsUiLoaded();
		plugin = this;
		// The client manager hears repository changes; stop() removes it before clearing the
		// shared instance. The host creates the core connector before any connector UI; if this
		// plug-in starts first, the connector is created here.
		if (RtcCorePlugin.getConnector() == null) {
			new RtcConnector();
		}
		TasksUi.getRepositoryManager().addListener(RtcCorePlugin.getConnector().getClientManager());
	}

	private void ensureTasktopCommonsUiLoaded() {
		TasktopCommonsPlugin.getDefault(); // just want to ensure this loaded
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		TasksUi.getRepositoryManager().removeListener(RtcCorePlugin.getConnector().getClientManager());
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static RtcUiPlugin getDefault() {
		// Returns null before start() and after stop().
		return plugin;
	}

}
