/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.common.model;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;

public interface IAttribute extends IAttributeHandle, IItem {
	String getIdentifier();

	String getDisplayName();

	String getAttributeType();

	boolean isInternal();

	boolean isReadOnly();

	Object getValue(IAuditableCommon common, IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException;

	Object getNullValue(IAuditableCommon common, IProgressMonitor monitor) throws TeamRepositoryException;
}
