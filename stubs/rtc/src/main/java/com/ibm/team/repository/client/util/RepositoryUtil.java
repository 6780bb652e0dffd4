/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.repository.client.util;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.selvovo.stubs.rtc.Session;

public final class RepositoryUtil {

	private RepositoryUtil() {
	}

	public static String getRepositoryVersion(ITeamRepository repository, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return ((Session) repository).server().getVersion();
	}
}
