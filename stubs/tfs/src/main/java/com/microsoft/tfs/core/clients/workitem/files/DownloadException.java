/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.files;

import com.microsoft.tfs.core.exceptions.TECoreException;

/** An attachment could not be downloaded. */
public class DownloadException extends TECoreException {

	private static final long serialVersionUID = 1L;

	public DownloadException(String message, Throwable cause) {
		super(message, cause);
	}
}
