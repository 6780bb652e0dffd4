/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.repository.client;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IContributorManager {
	/** Throws ItemNotFoundException when no contributor has the user id. */
	IContributor fetchContributorByUserId(String userId, IProgressMonitor monitor) throws TeamRepositoryException;
}
