package com.selvovo.internal.ibm.rtc.sdk.core;

import com.ibm.team.repository.client.TeamPlatform;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class RtcCorePlugin extends Plugin {

	/**
	 * Name of the repository configuration cache file within the plug-in's state location.
	 */
	private static final String REPOSITORY_CONFIGURATIONS_FILE_NAME = "repositoryConfigurations";
	/**
	 * The plug-in ID
	 */
	public static final String PLUGIN_ID = "com.selvovo.ibm.rtc.sdk.core";

	/**
	 * Set in start and cleared in stop, so getDefault() returns null outside the bundle's active
	 * period.
	 */
	private static RtcCorePlugin plugin;

	private static RtcConnector connector;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// start the team platform unless it is already running
		if (!TeamPlatform.isStarted()){
		TeamPlatform.startup();
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The configuration is saved before the reference is dropped. Clearing first would lose
		// the save.
		if(connector != null) {
			connector.saveConfiguration();
			connector = null;
		}
		
		plugin = null;

		connector = null;

		super.stop(context);
	}

	/**
	 * Returns the singleton instance of the plugin or null if un-initialized.
	 * 
	 * @return the singleton instance of the plugin
	 * 
	 */
	public static RtcCorePlugin getDefault() {
		return plugin;
	}

	public File getRepositoryConfigurationCacheFile() {
		// Only a path is computed. Nothing is created on disk here.
		IPath stateLocation = Platform.getStateLocation(getBundle());
		IPath cacheFile = stateLocation.append(REPOSITORY_CONFIGURATIONS_FILE_NAME);
		return cacheFile.toFile();
	}

	/**
	 * The connector is held statically and set from outside. It is only saved in stop if it was
	 * set.
	 */
	public static void setConnector(RtcConnector inConnector) {
		connector = inConnector;
	}

	public static RtcConnector getConnector() {
		return connector;
	}
}
