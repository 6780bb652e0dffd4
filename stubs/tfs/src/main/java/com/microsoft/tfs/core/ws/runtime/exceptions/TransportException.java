/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.ws.runtime.exceptions;

import com.microsoft.tfs.core.exceptions.TECoreException;

/** A failure to reach a web service. */
public class TransportException extends TECoreException {

	private static final long serialVersionUID = 1L;

	public TransportException(String message) {
		super(message);
	}
}
