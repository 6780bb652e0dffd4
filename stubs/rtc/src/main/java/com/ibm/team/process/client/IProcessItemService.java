/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.process.client;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IProcessItemService {
	List<?> findAllProjectAreas(Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException;

	/** Project and team areas the contributor is a member of, within the project area if one is given. */
	List<?> findProcessAreas(IContributorHandle contributor, IProjectAreaHandle projectArea,
			Collection<String> properties, IProgressMonitor monitor) throws TeamRepositoryException;
}
