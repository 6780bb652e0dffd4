/*
 * Keeps one TFSClient per Mylyn task repository on top of RepositoryClientManager, which stores
 * each repository's TFSRepositoryConfiguration in the given cache file. Every client returned by
 * getClient first gets a web location built from the repository by the location factory. Settings
 * changes and removals reach this connector's client before the base class handles them.
 */
package com.selvovo.internal.microsoft.tfs.core.client;

import com.selvovo.internal.microsoft.tfs.core.client.configuration.TFSRepositoryConfiguration;

import java.io.File;

import org.eclipse.mylyn.tasks.core.RepositoryClientManager;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.TaskRepositoryLocationFactory;

/**
 * this class manages the different tfs client per task repository.
 */
public class TFSClientManager extends RepositoryClientManager<TFSClient, TFSRepositoryConfiguration> {

	/**
	 * The factory is set here because getClient and notifyClient both build web locations from it.
	 */
	public TFSClientManager(File cache) {
		super(cache, TFSRepositoryConfiguration.class);
		setLocationFactory(new TaskRepositoryLocationFactory());
	}

	@Override
	protected TFSClient createClient(TaskRepository taskRepository, TFSRepositoryConfiguration repositoryConfiguration) {
		return new TFSClient(repositoryConfiguration);
	}

	/**
	 * Calls createClient directly instead of getClient, so this method sets no location on the
	 * client.
	 */
	public TFSClient createTempClient(TaskRepository taskRepository,
			TFSRepositoryConfiguration repositoryConfiguration) {
		return createClient(taskRepository, repositoryConfiguration);
	}

	@Override
	public synchronized TFSClient getClient(TaskRepository taskRepository) {
		// The base class may hand back an existing client, so the location is rebuilt on every
		// call from the repository's current settings.
		TFSClient client = super.getClient(taskRepository);
		client.setLocation(getLocationFactory().createWebLocation(taskRepository));
		return client;
	}

	@Override
	public synchronized void repositorySettingsChanged(TaskRepository repository) {
		// The client is updated first, while the base class still has it, and only then does the
		// base class process the change.
		notifyClient(repository);
		super.repositorySettingsChanged(repository);
	}

	@Override
	public synchronized void repositoryRemoved(TaskRepository repository) {
		notifyClient(repository);
		super.repositoryRemoved(repository);
	}

	private void notifyClient(TaskRepository repository) {
		// Repositories of any other connector kind are passed straight to the base class without
		// touching a client.
		if ("com.selvovo.microsoft.tfs".equals(repository.getConnectorKind())) {
			TFSClient client = getClient(repository);
			client.setLocation(getLocationFactory().createWebLocation(repository));
			client.handleRepositorySettingsChanged();
		}
	}
}
