/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.exceptions;

/** A failure reported by the server or the client. */
public class TFSUnauthorizedException extends TECoreException {

	private static final long serialVersionUID = 1L;

	public TFSUnauthorizedException(String message) {
		super(message);
	}
}
