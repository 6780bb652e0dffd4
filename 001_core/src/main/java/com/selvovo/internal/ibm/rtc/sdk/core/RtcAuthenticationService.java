/*
 * Checks a repository's credentials by attempting a login and sorts the outcome into accepted,
 * rejected or a propagated error.
 */
package com.selvovo.internal.ibm.rtc.sdk.core;

import com.selvovo.commons.tasks.core.TaskRepositoryAuthenticationService;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.commons.net.AbstractWebLocation;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * CredentialService for rtc sdk connector
 * 
 */
class RtcAuthenticationService extends TaskRepositoryAuthenticationService {

	@Override
	protected boolean validateCredentials(TaskRepository repository, AbstractWebLocation webLocation)
			throws CoreException {
		try {
			RtcUtil.validateLogin(repository, webLocation, new NullProgressMonitor());
			// Reaching this line means validateLogin returned without throwing.
			return true;
		} catch (CoreException e) {
			// status code 3 signals rejected credentials
			if (e.getStatus().getCode() == RepositoryStatus.ERROR_REPOSITORY_LOGIN) {
				return false;
			} else {
				// Any status other than a login error is rethrown rather than reported as rejected
				// credentials, so callers can tell the two apart.
				throw e;
			}
		}
	}

}
