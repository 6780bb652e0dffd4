/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.repository.client;

import com.selvovo.stubs.rtc.Session;

public final class TeamPlatform {

	private static volatile boolean started;

	private static final ITeamRepositoryService SERVICE = new Session.Service();

	private TeamPlatform() {
	}

	public static boolean isStarted() {
		return started;
	}

	public static void startup() {
		started = true;
	}

	public static ITeamRepositoryService getTeamRepositoryService() {
		return SERVICE;
	}
}
