/*
 * Wraps an Eclipse IStatus in a checked exception. The message and stack trace are read from that
 * status rather than from Throwable's own state, and asCoreException rewraps the same status for
 * APIs that expect a CoreException.
 */
package com.selvovo.internal.polarion.core.exceptions;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class PolarionException extends Exception {

	private static final long serialVersionUID = -345522316934132304L;

	private final IStatus status;

	
	/**
	 * Constructor for PolarionException.
	 */
	public PolarionException(String message, Throwable cause) {
		// Builds an ERROR status under the fixed plug-in id, carrying the cause inside the status
		// rather than passing it to Throwable.
		this(new Status(IStatus.ERROR, "com.selvovo.polarion.core", message, cause));
	}
	
	/**
	 * Constructor for PolarionException.
	 */
	public PolarionException(IStatus status) {
		super();
		// Assert.isNotNull throws on null, so getMessage, getStackTrace and asCoreException can
		// always dereference status.
		Assert.isNotNull(status);
		this.status = status;
	}

	public CoreException asCoreException() {
		return new CoreException(status);
	}
	
	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		return status.getMessage();
	}

	/*
	 * 
	 * @see java.lang.Throwable#getStackTrace()
	 */
	@Override
	public StackTraceElement[] getStackTrace() {
		// Reports the wrapped cause's frames when there is one, otherwise an empty array, so
		// callers of this method never see where this exception itself was thrown.
		if (status.getException() != null) {
			return status.getException().getStackTrace();
		} else {
			return new StackTraceElement[0];
		}
	}

	/**
	 * Returns the status.
	 * 
	 * @return IStatus
	 */
	public IStatus getStatus() {
		return status;
	}
}
