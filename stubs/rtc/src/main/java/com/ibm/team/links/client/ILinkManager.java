/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.links.client;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ILinkManager {
	ILinkQueryPage findLinksBySource(String linkTypeId, IReference source, IProgressMonitor monitor)
			throws TeamRepositoryException;
}
