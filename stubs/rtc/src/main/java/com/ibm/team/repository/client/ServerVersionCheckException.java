/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ServerVersionCheckException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	private final String serverVersion;

	private final String clientVersion;

	public ServerVersionCheckException(String serverVersion, String clientVersion) {
		super("Server version " + serverVersion + " is not compatible with client version " + clientVersion);
		this.serverVersion = serverVersion;
		this.clientVersion = clientVersion;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public String getClientVersion() {
		return clientVersion;
	}
}
