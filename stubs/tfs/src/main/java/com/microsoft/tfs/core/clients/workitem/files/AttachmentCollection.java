/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.files;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The attachments of a work item, with those added since it was loaded. */
public class AttachmentCollection implements Iterable<Attachment> {

	private final List<Attachment> attachments;

	private final List<Attachment> added = new ArrayList<>();

	public AttachmentCollection(List<Attachment> attachments) {
		this.attachments = attachments;
	}

	public int size() {
		return attachments.size();
	}

	public void add(Attachment attachment) {
		attachments.add(attachment);
		added.add(attachment);
	}

	/** Attachments added and not yet saved (stand-in internals). */
	public List<Attachment> added() {
		return added;
	}

	public Attachment getAttachmentByFileID(int fileId) {
		for (Attachment attachment : attachments) {
			if (attachment.getFileID() == fileId) {
				return attachment;
			}
		}
		return null;
	}

	@Override
	public Iterator<Attachment> iterator() {
		return attachments.iterator();
	}
}
