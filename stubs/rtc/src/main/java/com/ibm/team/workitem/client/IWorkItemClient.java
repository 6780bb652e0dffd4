/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.client;

import java.io.InputStream;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

public interface IWorkItemClient extends IWorkItemCommon {
	IAuditableCommon getAuditableCommon();

	IWorkflowInfo findWorkflowInfo(IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException;

	/** Null when no work item has the number. */
	IWorkItem findWorkItemById(int id, ItemProfile<IWorkItem> profile, IProgressMonitor monitor)
			throws TeamRepositoryException;

	List<IAttribute> findAttributes(IProjectAreaHandle projectArea, IProgressMonitor monitor)
			throws TeamRepositoryException;

	/** Null for an attribute that is no enumeration. */
	IEnumeration<? extends ILiteral> resolveEnumeration(IAttributeHandle attribute, IProgressMonitor monitor)
			throws TeamRepositoryException;

	IAttachment createAttachment(IProjectAreaHandle projectArea, String name, String description, String contentType,
			String encoding, InputStream content, IProgressMonitor monitor) throws TeamRepositoryException;

	void deleteWorkItem(IWorkItemHandle workItem, IProgressMonitor monitor) throws TeamRepositoryException;

	List<IWorkItemType> findWorkItemTypes(IProjectAreaHandle projectArea, IProgressMonitor monitor)
			throws TeamRepositoryException;

	List<IDeliverable> findDeliverablesByProjectArea(IProjectAreaHandle projectArea, boolean includeArchived,
			ItemProfile<IDeliverable> profile, IProgressMonitor monitor) throws TeamRepositoryException;

	String resolveHierarchicalName(ICategoryHandle category, IProgressMonitor monitor) throws TeamRepositoryException;
}
