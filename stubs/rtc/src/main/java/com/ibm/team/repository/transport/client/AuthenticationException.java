/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.TeamRepositoryException;

public class AuthenticationException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}
}
