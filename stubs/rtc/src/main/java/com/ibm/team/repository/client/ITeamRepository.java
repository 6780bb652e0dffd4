/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.repository.client;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ITeamRepository {

	interface ILoginHandler {
		interface ILoginInfo {
			String getUserId();

			String getPassword();
		}

		ILoginInfo challenge(ITeamRepository repository);
	}

	boolean loggedIn();

	IContributor loggedInContributor();

	void logout();

	void registerLoginHandler(ILoginHandler handler);

	void login(IProgressMonitor monitor) throws TeamRepositoryException;

	void setProxy(String host, int port, String user, String password);

	Object getClientLibrary(Class<?> library);

	IItemManager itemManager();

	IContributorManager contributorManager();

	IContentManager contentManager();

	String getRepositoryURI();
}
