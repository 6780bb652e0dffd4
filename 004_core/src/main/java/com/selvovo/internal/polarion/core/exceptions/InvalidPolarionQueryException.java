/*
 * A PolarionException subtype whose two constructors pass either a ready status or a message and
 * cause straight to the parent.
 */
package com.selvovo.internal.polarion.core.exceptions;

import org.eclipse.core.runtime.IStatus;

public class InvalidPolarionQueryException extends PolarionException {

	private static final long serialVersionUID = -9184388229414595813L;

	public InvalidPolarionQueryException(IStatus status) {
		super(status);
	}

	public InvalidPolarionQueryException(String message, Exception cause) {
		super(message, cause);
	}
}
