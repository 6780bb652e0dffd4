/*
 * Adapts the TFS repository connector to the shared task-connector framework by answering
 * capability queries with fixed settings and by listing team projects through a TFS client. The
 * comment and attachment settings are static constants shared by every instance and ignore the
 * task data passed in. Only getProjects talks to the server, and getConnector narrows the stored
 * connector back to its TFS type.
 */
package com.selvovo.internal.microsoft.tfs.core;

import com.selvovo.commons.tasks.core.AttachmentSupport;
import com.selvovo.commons.tasks.core.AttachmentSupportAttribute;
import com.selvovo.commons.tasks.core.CommentSupport;
import com.selvovo.commons.tasks.core.RepositoryConnectorAdapter;
import com.selvovo.commons.tasks.core.util.MediaType;
import com.selvovo.internal.microsoft.tfs.core.client.TFSClient;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public class TFSRepositoryConnectorAdapter extends RepositoryConnectorAdapter {

	private static final CommentSupport COMMENT_SUPPORT = new CommentSupport(true, MediaType.TEXT_HTML);

	private static final AttachmentSupport ATTACHMENT_SUPPORT = new AttachmentSupport.Builder()
			.setEnabled()
			.setFileName(AttachmentSupportAttribute.ENABLED_IDENTIFIER)
			.setDescription(AttachmentSupportAttribute.ENABLED)
			.setFileSize(AttachmentSupportAttribute.ENABLED_IDENTIFIER)
			.setTitle(AttachmentSupportAttribute.DISABLED)
			.build();

	public TFSRepositoryConnectorAdapter(TFSRepositoryConnector connector) {
		super(connector);
	}

	@Override
	public CommentSupport getCommentSupport(TaskData taskData) {
		return COMMENT_SUPPORT;
	}

	@Override
	public TFSRepositoryConnector getConnector() {
		// The cast holds because the only constructor accepts a TFSRepositoryConnector and hands
		// it to the superclass.
		return (TFSRepositoryConnector) super.getConnector();
	}

	@Override
	public Map<String, String> getProjects(TaskRepository repository, IProgressMonitor monitor) throws CoreException {
		TFSClient client = getConnector().getClientManager().getClient(repository);
		// The base configuration is loaded first, so the project options read below come from a
		// populated repository configuration.
		client.ensureBaseConfiguration(repository, monitor);
		monitor.done();
		return client.getRepositoryConfiguration().getProjectOptions();
	}

	public boolean hasProjects() {
		return true;
	}

	@Override
	public boolean supportsAssociations() {
		return true;
	}

	@Override
	public AttachmentSupport getAttachmentSupport(TaskData data) {
		return ATTACHMENT_SUPPORT;
	}
}
