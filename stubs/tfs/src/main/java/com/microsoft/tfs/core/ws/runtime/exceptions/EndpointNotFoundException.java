/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.ws.runtime.exceptions;

/** No web service answers at the address. */
public class EndpointNotFoundException extends TransportException {

	private static final long serialVersionUID = 1L;

	public EndpointNotFoundException(String message) {
		super(message);
	}
}
