/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.repository.client;

import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IContentManager {
	InputStream retrieveContentStream(IContent content, IProgressMonitor monitor) throws TeamRepositoryException;
}
