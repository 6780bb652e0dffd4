/*
 * Checks candidate credentials for a TFS repository by connecting with a temporary client built
 * from the repository's current configuration and the given web location. A successful connection
 * means the credentials are valid, a login or permission failure means they are invalid, and any
 * other failure is rethrown to the caller.
 */
package com.selvovo.internal.microsoft.tfs.core;

import com.selvovo.commons.tasks.core.TaskRepositoryAuthenticationService;
import com.selvovo.internal.microsoft.tfs.core.client.TFSClient;
import com.selvovo.internal.microsoft.tfs.core.client.TFSClientManager;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.TFSRepositoryConfiguration;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.commons.net.AbstractWebLocation;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * {@link TaskRepositoryAuthenticationService} for TFS.
 */
public class TfsAuthenticationService extends TaskRepositoryAuthenticationService {

	private final TFSRepositoryConnector connector;

	public TfsAuthenticationService(TFSRepositoryConnector connector) {
		this.connector = connector;
	}

	@Override
	protected boolean validateCredentials(TaskRepository repository, AbstractWebLocation webLocation)
			throws CoreException {
		TFSClientManager clientManager = connector.getClientManager();
		TFSRepositoryConfiguration configuration = clientManager.getClient(repository).getRepositoryConfiguration();
		TFSClient client = clientManager.createTempClient(repository, configuration);
		// The location carrying the credentials under test is set on the temporary client, not on
		// the repository's regular client from the manager.
		client.setLocation(webLocation);
		try {
			// NullProgressMonitor, because this check reports no progress.
			client.getConnection(repository, new NullProgressMonitor());
			return true;
		} catch (CoreException e) {
			if (e.getStatus().getCode() == RepositoryStatus.ERROR_REPOSITORY_LOGIN
					|| e.getStatus().getCode() == RepositoryStatus.ERROR_PERMISSION_DENIED) {
				// these status codes are treated as invalid credentials
				return false;
			}
			throw e;
		}

	}
}
