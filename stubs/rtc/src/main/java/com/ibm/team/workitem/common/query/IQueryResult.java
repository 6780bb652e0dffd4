/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.workitem.common.query;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IQueryResult<T> {
	void setLimit(int limit);

	IResultSize getResultSize(IProgressMonitor monitor) throws TeamRepositoryException;

	boolean hasNext(IProgressMonitor monitor) throws TeamRepositoryException;

	List<T> nextPage(IProgressMonitor monitor) throws TeamRepositoryException;
}
