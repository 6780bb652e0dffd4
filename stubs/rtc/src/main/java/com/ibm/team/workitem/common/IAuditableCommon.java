/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.common;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.ItemProfile;

public interface IAuditableCommon {
	IAuditableHandle createAuditableHandle(IItemType type, UUID itemId, UUID stateId);

	<T> List<T> resolveAuditables(List<? extends IAuditableHandle> handles, ItemProfile<T> profile,
			IProgressMonitor monitor) throws TeamRepositoryException;

	IAuditableCommonProcess getProcess(IProjectAreaHandle projectArea, IProgressMonitor monitor)
			throws TeamRepositoryException;
}
