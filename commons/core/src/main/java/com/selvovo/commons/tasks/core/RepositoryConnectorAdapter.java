package com.selvovo.commons.tasks.core;

import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

/**
 * Tells what a connector supports beyond Mylyn's connector API: projects, comments, attachments,
 * external links and associations. Connectors hand out a subclass from
 * {@code getAdapter(RepositoryConnectorAdapter.class)}. Every capability is off by default.
 */
public abstract class RepositoryConnectorAdapter {

	private final AbstractRepositoryConnector connector;

	protected RepositoryConnectorAdapter(AbstractRepositoryConnector connector) {
		this.connector = connector;
	}

	/**
	 * @return the connector this adapter describes
	 */
	public AbstractRepositoryConnector getConnector() {
		return connector;
	}

	/**
	 * @return true if the repository groups tasks into projects
	 */
	public boolean hasProjects() {
		return false;
	}

	/**
	 * Returns the projects of the repository.
	 * 
	 * @return project name by project value; empty unless {@link #hasProjects()}
	 */
	public Map<String, String> getProjects(TaskRepository repository, IProgressMonitor monitor) throws CoreException {
		return Collections.emptyMap();
	}

	/**
	 * Returns the name of the project the task belongs to.
	 * 
	 * @return the project name, or null if not known
	 */
	public String getProject(TaskData taskData) throws CoreException {
		return null;
	}

	/**
	 * @return true if a new task can be created with comments
	 */
	public boolean supportsCommentsOnTaskCreation() {
		return false;
	}

	/**
	 * @return true if the repository's URL may change while its tasks stay the same
	 */
	public boolean supportsServerRename() {
		return false;
	}

	/**
	 * @return how the task's comments are supported
	 */
	public abstract CommentSupport getCommentSupport(TaskData taskData);

	/**
	 * @return how the task's attachments are supported
	 */
	public abstract AttachmentSupport getAttachmentSupport(TaskData taskData);

	/**
	 * @return true if {@link #createExternalLinkMapper(TaskAttribute)} is supported
	 */
	public boolean supportsExternalLinkMapper() {
		return false;
	}

	/**
	 * Returns the mapper of the external links kept in the attribute.
	 * 
	 * @throws UnsupportedOperationException
	 *             unless {@link #supportsExternalLinkMapper()}
	 */
	public ExternalLinkMapper createExternalLinkMapper(TaskAttribute attribute) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @return true if tasks keep associations (task relations)
	 */
	public boolean supportsAssociations() {
		return false;
	}
}
