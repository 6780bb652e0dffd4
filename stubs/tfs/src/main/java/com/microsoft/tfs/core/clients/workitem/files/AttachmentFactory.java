/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.microsoft.tfs.core.exceptions.TECoreException;
import com.selvovo.stubs.tfs.server.TfsServer;

/** Makes attachments from local files. */
public class AttachmentFactory {

	public static Attachment newAttachment(File file, String comment) {
		TfsServer.AttRec record = new TfsServer.AttRec();
		record.name = file.getName();
		record.comment = comment;
		try {
			record.content = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new TECoreException(e.getMessage(), e);
		}
		return new Attachment(record, null);
	}
}
