/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.common.internal.util;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.selvovo.stubs.rtc.WorkItemClient;

public final class CategoriesHelper {

	private CategoriesHelper() {
	}

	public static List<ICategoryHandle> findExistingCategories(IAuditableCommon common, IProjectAreaHandle projectArea,
			IProgressMonitor monitor) throws TeamRepositoryException {
		return ((WorkItemClient) common).findCategories(projectArea);
	}
}
