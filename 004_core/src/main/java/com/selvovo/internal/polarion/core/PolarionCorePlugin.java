package com.selvovo.internal.polarion.core;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the Polarion connector core. Holds the connector Mylyn creates and the file its repository
 * configurations are cached in.
 */
public class PolarionCorePlugin extends Plugin {

	private static PolarionCorePlugin plugin;

	private static PolarionRepositoryConnector repositoryConnector;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	/**
	 * Writes the repository configurations of the connector to the cache before the bundle stops.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		try {
			if (repositoryConnector != null) {
				repositoryConnector.saveConfiguration();
			}
		} finally {
			plugin = null;
			super.stop(context);
		}
	}

	public static PolarionCorePlugin getDefault() {
		return plugin;
	}

	/**
	 * The connector Mylyn created; one is created when none has registered yet.
	 */
	public static synchronized PolarionRepositoryConnector getRepositoryConnector() {
		if (repositoryConnector == null) {
			new PolarionRepositoryConnector();
		}
		return repositoryConnector;
	}

	static synchronized void setRepositoryConnector(PolarionRepositoryConnector connector) {
		repositoryConnector = connector;
	}

	/**
	 * The cache file of the repository configurations, in the state location of this bundle.
	 */
	public File getRepositoryConfigurationCacheFile() {
		return Platform.getStateLocation(getBundle()).append("repositoryConfigurations").toFile();
	}

}
