/*
 * Keeps one client and one configuration per repository URL. The constructor loads configurations
 * from the cache file, getClient builds clients lazily around them, and writeCache saves each live
 * client's current configuration back before writing the file. The listener callbacks drop
 * entries: a settings change drops only the client, so the rebuilt client reuses the
 * configuration, while add, remove and URL change drop both. Every method that touches the maps
 * after construction is synchronized.
 */
package com.selvovo.internal.polarion.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.tasks.core.IRepositoryListener;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.TaskRepositoryLocationFactory;

/**
 * Keeps one client per repository URL, each with a repository configuration that is cached in a file
 * between sessions. Listens to the repository manager so that changed settings or a removed repository
 * drop the client.
 *
 * @param <T>
 *            the client type
 * @param <C>
 *            the repository configuration type
 */
public abstract class RepositoryClientManager<T, C extends Serializable> implements IRepositoryListener {

	/**
	 * An entry exists only after getClient has run for that URL and no listener callback has
	 * dropped it since.
	 */
	private final Map<String, T> clientByUrl = new HashMap<String, T>();

	/**
	 * Filled from the cache file and by getClient, so it can hold URLs that have no client;
	 * writeCache still writes those entries.
	 */
	private final Map<String, C> configurationByUrl = new HashMap<String, C>();

	private final File cacheFile;

	private TaskRepositoryLocationFactory taskRepositoryLocationFactory;

	public RepositoryClientManager(File cacheFile) {
		this.cacheFile = cacheFile;
		// Runs before the first getClient, so the first client for a URL found in the file starts
		// from its saved configuration.
		readCache();
	}

	/**
	 * The client of the repository, created with the cached configuration of its URL or a new one.
	 */
	public synchronized T getClient(TaskRepository repository) {
		String url = repository.getRepositoryUrl();
		T client = clientByUrl.get(url);
		if (client == null) {
			C configuration = configurationByUrl.get(url);
			// The new configuration is stored right away, so a client rebuilt for this URL after a
			// settings change gets the same configuration.
			if (configuration == null) {
				configuration = createRepositoryConfiguration();
				configurationByUrl.put(url, configuration);
			}
			client = createClient(repository, configuration);
			clientByUrl.put(url, client);
		}
		return client;
	}

	public abstract T createClient(TaskRepository repository, C configuration);

	protected abstract C createRepositoryConfiguration();

	protected abstract C getConfiguration(T client);

	public TaskRepositoryLocationFactory getTaskRepositoryLocationFactory() {
		return taskRepositoryLocationFactory;
	}

	public void setTaskRepositoryLocationFactory(TaskRepositoryLocationFactory taskRepositoryLocationFactory) {
		this.taskRepositoryLocationFactory = taskRepositoryLocationFactory;
	}

	@Override
	public synchronized void repositoryAdded(TaskRepository repository) {
		// Clears anything left under the URL, including a configuration read from the cache file.
		clientByUrl.remove(repository.getRepositoryUrl());
		configurationByUrl.remove(repository.getRepositoryUrl());
	}

	@Override
	public synchronized void repositoryRemoved(TaskRepository repository) {
		clientByUrl.remove(repository.getRepositoryUrl());
		configurationByUrl.remove(repository.getRepositoryUrl());
	}

	@Override
	public synchronized void repositorySettingsChanged(TaskRepository repository) {
		// The configuration is kept, so the next getClient wraps a new client around it.
		clientByUrl.remove(repository.getRepositoryUrl());
	}

	@Override
	public synchronized void repositoryUrlChanged(TaskRepository repository, String oldUrl) {
		// Nothing moves to the new URL, so its first client starts from its own cached
		// configuration or a fresh one.
		clientByUrl.remove(oldUrl);
		configurationByUrl.remove(oldUrl);
	}

	/**
	 * Writes the configuration of each repository URL to the cache file.
	 */
	public synchronized void writeCache() {
		if (cacheFile == null) {
			return;
		}
		// Without this refresh, changes a client made to its configuration after creation would
		// not reach the file.
		for (Map.Entry<String, T> client : clientByUrl.entrySet()) {
			configurationByUrl.put(client.getKey(), getConfiguration(client.getValue()));
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile)))) {
			// The layout is an int count, then one URL object and one configuration object per
			// entry, which is the order readCache reads them in.
			out.writeInt(configurationByUrl.size());
			for (Map.Entry<String, C> configuration : configurationByUrl.entrySet()) {
				out.writeObject(configuration.getKey());
				out.writeObject(configuration.getValue());
			}
		} catch (IOException e) {
			StatusHandler.log(new Status(IStatus.WARNING, "com.selvovo.polarion.core",
					"The repository configuration cache could not be written", e));
		}
	}

	@SuppressWarnings("unchecked")
	private void readCache() {
		if (cacheFile == null || !cacheFile.exists()) {
			return;
		}
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(cacheFile)))) {
			// For a count of 2 the loop reads URL, configuration, URL, configuration; a count of
			// zero or less reads nothing.
			for (int count = in.readInt(); count > 0; count--) {
				String url = (String) in.readObject();
				configurationByUrl.put(url, (C) in.readObject());
			}
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			// A failure part-way empties the map, so no URL keeps an entry from a half-read file.
			// The cast to C is unchecked, so a wrong configuration class is not caught here.
			configurationByUrl.clear();
			StatusHandler.log(new Status(IStatus.WARNING, "com.selvovo.polarion.core",
					"The repository configuration cache could not be read", e));
		}
	}

}
