/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.common;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IWorkItemType;

public interface IWorkItemCommon {
	/** Null when the project area has no such type. */
	IWorkItemType findWorkItemType(IProjectAreaHandle projectArea, String typeId, IProgressMonitor monitor)
			throws TeamRepositoryException;
}
