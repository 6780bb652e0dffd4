/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.files;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;

import com.selvovo.stubs.tfs.server.TfsServer;

/** A file attached to a work item; a new one has file id 0 until the work item is saved. */
public class Attachment {

	private final TfsServer.AttRec record;

	private final TfsServer server;

	public Attachment(TfsServer.AttRec record, TfsServer server) {
		this.record = record;
		this.server = server;
	}

	/** The record the server keeps (stand-in internals). */
	public TfsServer.AttRec record() {
		return record;
	}

	public int getFileID() {
		return record.fileId;
	}

	public Date getAttachmentAddedDate() {
		return record.added;
	}

	public String getComment() {
		return record.comment;
	}

	public String getFileName() {
		return record.name;
	}

	public long getFileSize() {
		return record.content.length;
	}

	public URL getURL() {
		try {
			return new URL(server == null ? "file:" + record.name : server.attachmentUrl(record)); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Downloads the content the server keeps into the file. */
	public void downloadTo(File file) {
		TfsServer.AttRec stored = server == null ? null : server.attachment(record.fileId);
		if (stored == null) {
			throw new DownloadException("TF237080: The attachment " + record.name + " is not on the server", null); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			Files.write(file.toPath(), stored.content);
		} catch (IOException e) {
			throw new DownloadException(e.getMessage(), e);
		}
	}
}
