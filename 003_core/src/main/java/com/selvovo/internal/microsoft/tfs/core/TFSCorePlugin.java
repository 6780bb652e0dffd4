/*
 * Plugin activator that holds the static plugin instance and the one registered repository
 * connector. The connector registers itself when it is constructed, and it reads its cache file
 * location from getDefault, so that location is only set if the plugin has started first. On stop,
 * the connector's client configuration cache is written, then both statics are cleared before the
 * superclass stops.
 */
package com.selvovo.internal.microsoft.tfs.core;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;

public class TFSCorePlugin extends Plugin {
	private static TFSCorePlugin plugin;
	private static TFSRepositoryConnector connector;
	public static final String PLUGIN_ID = "com.selvovo.microsoft.tfs.core";
	private static final String REPOSITORY_CONFIGURATIONS_FOLDER_PATH = "repositoryConfigurations";

	public static TFSCorePlugin getDefault() {
		return plugin;
	}

	public static TFSRepositoryConnector getRepositoryConnector() {
		return connector;
	}

	public static void setRepositoryConnector(TFSRepositoryConnector connector) {
		TFSCorePlugin.connector = connector;
	}

	public File getRepositoryConfigurationCacheFile() {
		IPath stateLocation = Platform.getStateLocation(getBundle());
		// The cache resolves to a repositoryConfigurations entry under this bundle's state
		// location.
		IPath cacheFile = stateLocation.append(REPOSITORY_CONFIGURATIONS_FOLDER_PATH);
		return cacheFile.toFile();
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if (connector != null) {
			connector.saveConfiguration();
			connector = null;
		}
		plugin = null;

		super.stop(context);
	}

	public IEclipsePreferences getPreferenceNodeInstanceScope() {
		// A new InstanceScope is created on each call, and its node is keyed by PLUGIN_ID.
		return new InstanceScope().getNode(PLUGIN_ID);
	}
}
