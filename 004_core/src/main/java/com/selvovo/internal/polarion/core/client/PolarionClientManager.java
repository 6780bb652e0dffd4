/*
 * Supplies Polarion clients to the generic repository client manager, which receives the cache
 * file. Each client pairs a web location, built from the task repository by a REST location
 * factory, with a repository configuration. The manager reads a client's configuration back from
 * the client itself.
 */
package com.selvovo.internal.polarion.core.client;

import com.selvovo.commons.tasks.core.RestTaskRepositoryLocationFactory;
import com.selvovo.internal.polarion.core.RepositoryClientManager;

import java.io.File;

import org.eclipse.mylyn.commons.net.AbstractWebLocation;
import org.eclipse.mylyn.tasks.core.TaskRepository;

public class PolarionClientManager extends
		RepositoryClientManager<PolarionClient, PolarionRepositoryConfiguration> {

	public PolarionClientManager(File cacheFile) {
		super(cacheFile);
		// The factory must be in place before createClient runs, because createClient reads it to
		// build each client's location.
		setTaskRepositoryLocationFactory(new RestTaskRepositoryLocationFactory());
	}

	@Override
	public PolarionClient createClient(TaskRepository repository, PolarionRepositoryConfiguration repositoryConfiguration) {
	    AbstractWebLocation location = getTaskRepositoryLocationFactory().createWebLocation(repository);
		return new PolarionClient(location, repositoryConfiguration);
	}

	public PolarionClient createTemporaryClient(TaskRepository repository) {
		// Uses a fresh configuration object rather than any stored one for this repository.
		return createClient(repository,new PolarionRepositoryConfiguration()); //No configuration
	}


	@Override
	protected PolarionRepositoryConfiguration createRepositoryConfiguration() {
		return new PolarionRepositoryConfiguration();
	}
	
	@Override
	protected PolarionRepositoryConfiguration getConfiguration(PolarionClient client) {
		return client.getRepositoryConfiguration();
	}

}
