package com.selvovo.internal.ibm.rtc.sdk.core;

import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkRepositoryConfiguration;
import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkRepositoryConfigurationHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.mylyn.tasks.core.RepositoryClientManager;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * RepositoryClientManager implementation that maintains an internal copy of {@link RtcSdkRepositoryConfigurationHandler}s
 * for every connection established.  This is used to manage repository configurations for the different RTC repositories
 * the connector communicates with.
 *
 */
public class RtcSdkClientManager
		extends RepositoryClientManager<RtcClient, RtcSdkRepositoryConfiguration> {

	/**
	 * Keyed by repository URL. Each client creation replaces the handler for that URL with one
	 * built on the new configuration.
	 */
	private final Map<String, RtcSdkRepositoryConfigurationHandler> configHandlers = new HashMap<String, RtcSdkRepositoryConfigurationHandler>();
	
	public RtcSdkClientManager(final File cacheFile) {
		super(cacheFile, RtcSdkRepositoryConfiguration.class);
	}
	
	@Override
	protected RtcClient createClient(TaskRepository taskRepository, RtcSdkRepositoryConfiguration data) {
		// The handler is registered as a side effect of client creation.
		// getRepositoryConfigurationHandler depends on this.
		putNewConfigurationHandler(taskRepository, data);
		return new RtcClient( taskRepository, data );
	}

	private void putNewConfigurationHandler(final TaskRepository repository,
			final RtcSdkRepositoryConfiguration data) {
		RtcSdkRepositoryConfigurationHandler handler = new RtcSdkRepositoryConfigurationHandler(repository, data);
		configHandlers.put(repository.getRepositoryUrl(), handler);
	}

	@Override
	public synchronized void repositoryRemoved(final TaskRepository repository) {
		// Repositories of other connector kinds are ignored.
		if (repository.getConnectorKind().equals(IRtcCoreConstants.CONNECTOR_KIND)) {
			// dispose the client and remove the configuration handler for this repository
			RtcClient client = getClient(repository);
			// Order: the client is disposed while still registered, then the base class drops it,
			// then its handler is removed.
			client.dispose();
			super.repositoryRemoved(repository);
			configHandlers.remove(repository.getRepositoryUrl());
		}
	}
	
	public RtcSdkRepositoryConfigurationHandler getRepositoryConfigurationHandler(final TaskRepository repository) {
		// force a refresh and put of the configuration handler, if necessary
		getClient(repository);
		// Null if no client was ever created for this URL.
		return configHandlers.get(repository.getRepositoryUrl());
	}
}
