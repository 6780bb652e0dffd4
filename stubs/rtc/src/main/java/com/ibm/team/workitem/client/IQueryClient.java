/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.client;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;

public interface IQueryClient {
	IAuditableCommon getAuditableCommon();

	List<IQueryDescriptor> findSharedQueries(IProjectAreaHandle projectArea, List<IProjectAreaHandle> sharingTargets,
			String itemType, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor) throws TeamRepositoryException;

	List<IQueryDescriptor> findPersonalQueries(IProjectAreaHandle projectArea, IContributorHandle owner, String itemType,
			ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor) throws TeamRepositoryException;

	IQueryResult<IResolvedResult<IWorkItem>> getResolvedQueryResults(IQueryDescriptor query,
			ItemProfile<IWorkItem> profile) throws TeamRepositoryException;
}
