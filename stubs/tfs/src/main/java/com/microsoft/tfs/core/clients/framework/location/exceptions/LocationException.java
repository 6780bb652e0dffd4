/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.framework.location.exceptions;

import com.microsoft.tfs.core.exceptions.TECoreException;

/** A failure of the location service. */
public class LocationException extends TECoreException {

	private static final long serialVersionUID = 1L;

	public LocationException(String message) {
		super(message);
	}
}
