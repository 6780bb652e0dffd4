/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.microsoft.tfs.core.clients.workitem.fields.Field;
import com.microsoft.tfs.core.clients.workitem.fields.FieldCollection;
import com.microsoft.tfs.core.clients.workitem.fields.FieldStatus;
import com.microsoft.tfs.core.clients.workitem.files.Attachment;
import com.microsoft.tfs.core.clients.workitem.files.AttachmentCollection;
import com.microsoft.tfs.core.clients.workitem.link.ExternalLink;
import com.microsoft.tfs.core.clients.workitem.link.Hyperlink;
import com.microsoft.tfs.core.clients.workitem.link.Link;
import com.microsoft.tfs.core.clients.workitem.link.LinkCollection;
import com.microsoft.tfs.core.clients.workitem.link.RelatedLink;
import com.microsoft.tfs.core.clients.workitem.project.Project;
import com.microsoft.tfs.core.clients.workitem.revision.Revision;
import com.microsoft.tfs.core.clients.workitem.revision.RevisionCollection;
import com.microsoft.tfs.core.clients.workitem.wittype.WorkItemType;
import com.microsoft.tfs.core.exceptions.TECoreException;
import com.selvovo.stubs.tfs.server.TfsServer;

/**
 * A work item as loaded from the server (or new, id 0), with local edits of fields, links and
 * attachments that {@link #save()} sends in one revision.
 */
public class WorkItem {

	private final WorkItemClient client;

	private final WorkItemType type;

	private int id, revision;

	private FieldCollection fields;

	private LinkCollection links;

	private AttachmentCollection attachments;

	private RevisionCollection revisions;

	public WorkItem(WorkItemClient client, WorkItemType type, TfsServer.Item item) {
		this.client = client;
		this.type = type;
		load(item);
	}

	private void load(TfsServer.Item item) {
		TfsServer server = client.server();
		TfsServer.TypeDef definition = type.definition();
		Map<String, Object> current = item == null ? new HashMap<>() : item.current();
		List<Field> list = new ArrayList<>();
		for (String ref : definition.fields) {
			TfsServer.FieldDef def = server.fields.get(ref);
			Object original = ref.equals("System.History") ? null : current.get(ref); //$NON-NLS-1$
			List<String> allowed = client.allowedValues(def);
			if (ref.equals("System.State")) { //$NON-NLS-1$
				allowed = new ArrayList<>();
				allowed.add(item == null ? definition.initialState : (String) original);
				if (item != null) {
					allowed.addAll(definition.transitions.getOrDefault(original, List.of()));
				}
			}
			Field field = new Field(client.fieldDefinition(ref), !def.readOnly, def.required, allowed, original);
			if (item == null) {
				field.setValue(ref.equals("System.State") ? definition.initialState //$NON-NLS-1$
						: ref.equals("System.WorkItemType") ? definition.name //$NON-NLS-1$
								: ref.equals("System.TeamProject") ? type.getProject().getName() : def.dflt); //$NON-NLS-1$
			}
			list.add(field);
		}
		fields = new FieldCollection(list);
		List<Link> linkList = new ArrayList<>();
		List<Attachment> attachmentList = new ArrayList<>();
		List<Revision> revisionList = new ArrayList<>();
		if (item != null) {
			id = item.id;
			revision = item.revisions.size();
			for (TfsServer.LinkRec link : item.links) {
				linkList.add(link.kind == 'R' ? new RelatedLink(this, link)
						: link.kind == 'H' ? new Hyperlink(link) : new ExternalLink(link));
			}
			for (TfsServer.AttRec attachment : item.attachments) {
				attachmentList.add(new Attachment(attachment, server));
			}
			for (Map<String, Object> values : item.revisions) {
				revisionList.add(new Revision(values));
			}
		}
		links = new LinkCollection(linkList);
		attachments = new AttachmentCollection(attachmentList);
		revisions = new RevisionCollection(revisionList);
	}

	/** The id the server assigned; 0 until a new work item is saved. */
	public int getID() {
		return id;
	}

	public WorkItemType getType() {
		return type;
	}

	public Project getProject() {
		return type.getProject();
	}

	public FieldCollection getFields() {
		return fields;
	}

	public AttachmentCollection getAttachments() {
		return attachments;
	}

	public LinkCollection getLinks() {
		return links;
	}

	public RevisionCollection getRevisions() {
		return revisions;
	}

	public WorkItemClient getClient() {
		return client;
	}

	public boolean isValid() {
		for (Field field : fields) {
			if (field.getStatus() != FieldStatus.VALID) {
				return false;
			}
		}
		return true;
	}

	public boolean isDirty() {
		for (Field field : fields) {
			if (field.isDirty()) {
				return true;
			}
		}
		return !links.added().isEmpty() || !links.removed().isEmpty() || !attachments.added().isEmpty();
	}

	/** Saves the edits as a new revision and reloads the work item as the server keeps it. */
	public void save() {
		if (!isValid()) {
			throw new TECoreException("TF237124: Work item " + id + " is not ready to save: a field is invalid"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Map<String, Object> values = new HashMap<>();
		for (Field field : fields) {
			if (field.isDirty()) {
				values.put(field.getReferenceName(), field.getValue());
			}
		}
		List<TfsServer.LinkRec> added = new ArrayList<>(), removed = new ArrayList<>();
		for (Link link : links.added()) {
			added.add(link.record());
		}
		for (Link link : links.removed()) {
			removed.add(link.record());
		}
		List<TfsServer.AttRec> newAttachments = new ArrayList<>();
		for (Attachment attachment : attachments.added()) {
			newAttachments.add(attachment.record());
		}
		TfsServer server = client.server();
		int savedId = server.save(client.user(), id, revision, getProject().getName(), type.getName(), values, added,
				removed, newAttachments);
		load(server.item(savedId));
	}
}
