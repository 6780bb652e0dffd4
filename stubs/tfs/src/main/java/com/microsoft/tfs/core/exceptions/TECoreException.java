/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.exceptions;

/** A failure reported by the server or the client. */
public class TECoreException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TECoreException(String message) {
		super(message);
	}

	public TECoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
