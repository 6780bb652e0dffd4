package com.selvovo.commons.tasks.core;

import java.net.Proxy;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.mylyn.commons.net.AbstractWebLocation;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.TaskRepositoryLocationFactory;

/**
 * Checks whether credentials work on a task repository before they are stored. Connectors hand
 * out a subclass from {@code getAdapter(TaskRepositoryAuthenticationService.class)}.
 */
public abstract class TaskRepositoryAuthenticationService {

	protected TaskRepositoryAuthenticationService() {
	}

	/**
	 * Returns whether the repository accepts the credentials. They are tried on a location of the
	 * repository that answers them for {@link AuthenticationType#REPOSITORY} and keeps the
	 * repository's other settings; the repository itself is not changed.
	 * 
	 * @param repository
	 *            the repository
	 * @param credentials
	 *            the repository credentials to try
	 * @return true if the credentials work, false if the repository rejects them
	 * @throws CoreException
	 *             if the check fails for another reason
	 */
	public boolean validate(TaskRepository repository, final AuthenticationCredentials credentials)
			throws CoreException {
		final AbstractWebLocation location = new TaskRepositoryLocationFactory().createWebLocation(repository);
		AbstractWebLocation candidate = new AbstractWebLocation(location.getUrl()) {
			@Override
			public AuthenticationCredentials getCredentials(AuthenticationType type) {
				return type == AuthenticationType.REPOSITORY ? credentials : location.getCredentials(type);
			}

			@Override
			public Proxy getProxyForHost(String host, String proxyType) {
				return location.getProxyForHost(host, proxyType);
			}
		};
		return validateCredentials(repository, candidate);
	}

	/**
	 * Returns whether the repository accepts the credentials of the location.
	 * 
	 * @return true if the credentials work, false if the repository rejects them
	 * @throws CoreException
	 *             if the check fails for another reason
	 */
	protected abstract boolean validateCredentials(TaskRepository repository, AbstractWebLocation webLocation)
			throws CoreException;
}
