/*
 * A PolarionException subtype whose constructors forward either a concrete Status or a message and
 * cause unchanged to the parent.
 */
package com.selvovo.internal.polarion.core.exceptions;

import org.eclipse.core.runtime.Status;

/**
 * Indicates an authentication problem
 */
public class PolarionAuthenticationException extends PolarionException {

	private static final long serialVersionUID = -1357130783452582805L;

	public PolarionAuthenticationException(Status status) {
		super(status);
	}

	public PolarionAuthenticationException(String message, Exception cause) {
		super(message, cause);
	}

}
