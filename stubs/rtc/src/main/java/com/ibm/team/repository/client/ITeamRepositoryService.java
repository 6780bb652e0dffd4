/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.repository.client;

public interface ITeamRepositoryService {
	/** The same instance for the same URL until it is removed. */
	ITeamRepository getTeamRepository(String url);

	void removeTeamRepository(ITeamRepository repository);
}
