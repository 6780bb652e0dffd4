/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.common;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IAuditableCommonProcess {
	/** Null when the process defines no such configuration. */
	IProcessConfigurationData findProcessConfiguration(String configurationId, IProgressMonitor monitor)
			throws TeamRepositoryException;
}
