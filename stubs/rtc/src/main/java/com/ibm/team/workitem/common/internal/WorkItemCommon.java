/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.common.internal;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;

public abstract class WorkItemCommon implements IWorkItemCommon, IAuditableCommon {
	/** The enumeration of that id, or null. */
	public abstract IEnumeration<? extends ILiteral> internalResolveEnumeration(IProjectAreaHandle projectArea,
			String enumerationId, IProgressMonitor monitor) throws TeamRepositoryException;
}
