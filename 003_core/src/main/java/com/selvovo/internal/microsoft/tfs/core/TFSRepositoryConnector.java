/*
 * Mylyn connector for TFS work items. It converts between task URLs and ids, builds parent and
 * subtask relations, and forwards task data fetches, queries, deletes, configuration updates and
 * connection checks to the per-repository TFSClient from a lazily created TFSClientManager. Change
 * detection prefers a stored revision attribute and falls back to the modification date. The task
 * data handler and the attachment handler are each created once and reused.
 */
package com.selvovo.internal.microsoft.tfs.core;

import com.microsoft.tfs.core.clients.workitem.project.Project;
import com.selvovo.commons.tasks.core.RepositoryConnectorAdapter;
import com.selvovo.commons.tasks.core.TaskRepositoryAuthenticationService;
import com.selvovo.internal.microsoft.tfs.core.client.TFSClient;
import com.selvovo.internal.microsoft.tfs.core.client.TFSClientManager;
import com.selvovo.internal.microsoft.tfs.core.client.TFSCustomAssociation;
import com.selvovo.internal.microsoft.tfs.core.client.TFSTaskSchema;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryElement;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.mylyn.tasks.core.data.TaskMapper;
import org.eclipse.mylyn.tasks.core.data.TaskRelation;
import org.eclipse.mylyn.tasks.core.sync.ISynchronizationSession;
import org.eclipse.osgi.util.NLS;

public class TFSRepositoryConnector extends AbstractRepositoryConnector implements IAdaptable {

	/**
	 * Created on the first call to getTaskAttachmentHandler and reused after that.
	 */
	private TFSAttachmentHandler attachmentHandler;
	private TFSClientManager clientManager;
	/**
	 * Stays null when the plugin had not started at construction time, and that null is then what
	 * the client manager is given.
	 */
	private File repositoryConfigurationCacheFile;
	/**
	 * The field initializer runs before the constructor body, so the handler gets this before the
	 * connector has registered itself with the plugin.
	 */
	private final TFSTaskDataHandler taskDataHandler = new TFSTaskDataHandler(this);

	public TFSRepositoryConnector() {
		// Registration comes first because TFSAttachmentHandler and the plugin's stop reach the
		// connector only through this static.
		TFSCorePlugin.setRepositoryConnector(this);
		if (TFSCorePlugin.getDefault() != null) {
			repositoryConfigurationCacheFile = TFSCorePlugin.getDefault().getRepositoryConfigurationCacheFile();
		}
	}

	@Override
	public boolean canCreateNewTask(TaskRepository repository) {
		return true;
	}

	@Override
	public boolean canCreateTaskFromKey(TaskRepository repository) {
		return false;
	}

	/**
	 * Synchronized so that concurrent callers share one manager. saveConfiguration locks the same
	 * monitor, so it never reads the field while the manager is being created.
	 */
	public synchronized TFSClientManager getClientManager() {
		// create lazily
		if (clientManager == null) {
			clientManager = new TFSClientManager(getRepositoryConfigurationCacheFile());
		}
		return clientManager;
	}

	@Override
	public String getConnectorKind() {
		return TFSCoreConstants.CONNECTOR_KIND;
	}

	@Override
	public String getLabel() {
		return TFSCoreConstants.CONNECTOR_NAME;
	}

	public File getRepositoryConfigurationCacheFile() {
		return repositoryConfigurationCacheFile;
	}

	@Override
	public String getRepositoryUrlFromTaskUrl(String taskUrl) {
		return TFSUtil.getRepositoryUrlFromTaskUrl(taskUrl);
	}

	@Override
	public AbstractTaskAttachmentHandler getTaskAttachmentHandler() {
		if (attachmentHandler == null) {
			attachmentHandler = new TFSAttachmentHandler();
		}
		return attachmentHandler;
	}

	@Override
	public TaskData getTaskData(TaskRepository taskRepository, String taskId, IProgressMonitor progress)
			throws CoreException {
		IProgressMonitor monitor = Policy.monitorFor(progress);

		return getClient(taskRepository).getTaskData(taskRepository, taskId, monitor);
	}

	@Override
	public TFSTaskDataHandler getTaskDataHandler() {
		return taskDataHandler;
	}

	@Override
	public String getTaskIdFromTaskUrl(String taskUrl) {
		return TFSUtil.getTaskIdFromTaskUrl(taskUrl);
	}

	@Override
	public TaskMapper getTaskMapping(TaskData taskData) {
		return (TaskMapper) super.getTaskMapping(taskData);
	}

	@Override
	public String getTaskUrl(String repositoryUrl, String taskId) {
		return TFSUtil.getTaskUrl(repositoryUrl, taskId);
	}

	@Override
	public boolean hasTaskChanged(TaskRepository taskRepository, ITask task, TaskData taskData) {

		// The revision is checked first, then the modification date. For example, if a revision
		// attribute exists, its comparison decides the result even when the dates differ.
		if (hasRevisionAttribute(taskData)) {
			return hasRevisionChanged(task, taskData);
		} else if (hasModificationDate(taskData)) {
			return hasModificationDateChanged(task, taskData);
		}

		logCannotDetermineChanged(taskData);
		// With neither marker, only partial data or a task in INCOMING_NEW counts as changed. A
		// full refresh of an already known task is treated as unchanged.
		if (!taskData.isPartial() && !ITask.SynchronizationState.INCOMING_NEW.equals(task.getSynchronizationState())) {
			return false;
		} else {
			return true;
		}
	}

	private boolean hasModificationDateChanged(ITask task, TaskData taskData) {
		TaskMapper mapper = getTaskMapping(taskData);
		Date repositoryDate = mapper.getModificationDate();
		Date localDate = task.getModificationDate();

		// A missing repository date means unchanged. A repository date with no local date counts
		// as changed, because equals(null) is false.
		if (repositoryDate != null && !repositoryDate.equals(localDate)) {
			return true;
		}

		return false;
	}

	private void logCannotDetermineChanged(TaskData taskData) {
		// "Artifact" and the task id are fallbacks used only to label the warning.
		String taskKind = taskData.getRoot().getMappedAttribute(TaskAttribute.TASK_KIND) == null ? "Artifact"
				: taskData.getRoot().getMappedAttribute(TaskAttribute.TASK_KIND).getValue();
		String taskKey = taskData.getRoot().getMappedAttribute(TaskAttribute.TASK_KEY) == null ? taskData.getTaskId()
				: taskData.getRoot().getMappedAttribute(TaskAttribute.TASK_KEY).getValue();
		StatusHandler.log(new Status(IStatus.WARNING, TFSCorePlugin.PLUGIN_ID, NLS.bind(
				Messages.TFSRepositoryConnector_cannot_determine_changed, taskKind, taskKey)));
	}

	private boolean hasModificationDate(TaskData taskData) {
		TaskAttribute modificationDateAttribute = taskData.getRoot().getMappedAttribute(
				TFSTaskSchema.getDefault().DATE_MODIFICATION.getKey());

		// A blank value counts as no date, so a present but empty attribute falls through to the
		// warning path.
		if (modificationDateAttribute != null && StringUtils.isNotBlank(modificationDateAttribute.getValue())) {
			return true;
		} else {
			return false;
		}
	}

	private boolean hasRevisionAttribute(TaskData taskData) {
		TaskAttribute revisionAttribute = taskData.getRoot().getMappedAttribute(
				TFSTaskSchema.getDefault().REVISION.getKey());

		// The attribute's presence alone selects revision comparison, even when its value is
		// empty. For example, an empty repository revision against a local "3" reports a change.
		if (revisionAttribute != null) {
			return true;
		} else {
			return false;
		}
	}

	private boolean hasRevisionChanged(ITask task, TaskData taskData) {
		if (!hasRevisionAttribute(taskData)) {
			return false;
		}

		String localRevision = task.getAttribute(TFSTaskSchema.getDefault().REVISION.getKey());
		// A task whose revision has never been stored, for example one that only ever received
		// partial data, always reads as changed.
		if (localRevision == null) {
			return true;
		}

		TaskAttribute revisionAttribute = taskData.getRoot().getMappedAttribute(
				TFSTaskSchema.getDefault().REVISION.getKey());

		// This is a plain string comparison: "7" against "7" is unchanged, and "7" against "8" is
		// changed.
		return !localRevision.equals(revisionAttribute.getValue());
	}

	@Override
	public IStatus performQuery(TaskRepository repository, IRepositoryQuery query, TaskDataCollector collector,
			ISynchronizationSession session, IProgressMonitor progress) {
		IProgressMonitor monitor = Policy.monitorFor(progress);

		// check if logged in
		try {
			// An authentication failure is returned as a status rather than thrown, and the
			// collector receives nothing.
			TFSUtil.checkAuthenticated(monitor);
		} catch (CoreException e) {
			return e.getStatus();
		}

		// now query!
		try {
			getClient(repository).performQuery(repository, query, collector, monitor);
		} catch (CoreException e) {
			return e.getStatus();
		}

		return Status.OK_STATUS;
	}

	public synchronized void saveConfiguration() {
		// If the manager was never created there is no cache to write, and creating one here just
		// to save it is avoided.
		if (clientManager != null) {
			clientManager.writeCache();
		}
	}

	@Override
	public void updateRepositoryConfiguration(TaskRepository taskRepository, IProgressMonitor monitor)
			throws CoreException {
		getClient(taskRepository).updateBaseRepositoryConfiguration(taskRepository, monitor);
	}

	@Override
	public void updateTaskFromTaskData(TaskRepository taskRepository, ITask task, TaskData taskData) {
		// The date is captured before applyTo overwrites it, so that partial data can put it back.
		Date originalModificationDate = task.getModificationDate();

		TaskMapper taskMapping = getTaskMapping(taskData);
		taskMapping.applyTo(task);
		// The key shown to the user is the work item id taken from the composite task id.
		task.setTaskKey(TFSUtil.getWorkitemIdFromCompositeTaskId(taskData.getTaskId()));

		// partial task data keeps the local modification date
		if (taskData.isPartial()) {
			// Partial data also skips storing the revision, so the next hasRevisionChanged still
			// compares against the last full revision.
			task.setModificationDate(originalModificationDate);
		} else {
			TaskAttribute revisionAttribute = taskData.getRoot().getMappedAttribute(
					TFSTaskSchema.getDefault().REVISION.getKey());
			if (revisionAttribute != null) {
				// This stored value is exactly what hasRevisionChanged later reads from the task.
				task.setAttribute(TFSTaskSchema.getDefault().REVISION.getKey(), revisionAttribute.getValue());
			}
		}
	}

	@Override
	public URL getAuthenticatedUrl(TaskRepository repository, IRepositoryElement element) {
		// build the URL for tasks ourselves
		if (element instanceof ITask) {
			try {
				// A malformed URL yields null here instead of falling back to the superclass.
				return new URL(TFSUtil.getAuthenticatedUrl((ITask) element));
			} catch (MalformedURLException e) {
				return null;
			}
		}

		return super.getAuthenticatedUrl(repository, element);
	}

	/**
	 * Subtask relations come first, then parent relations. Each id is taken from the association's
	 * URI through getTaskIdFromTaskUrl.
	 */
	public Collection<TaskRelation> getTaskRelations(TaskData taskData) {
		List<TaskRelation> relations = new ArrayList<TaskRelation>();
		List<TFSCustomAssociation> children = TFSTaskRelationUtil.getTFSCustomAssociations(taskData,
				TFSCustomAssociation.AssociationType.CHILD);
		for (TFSCustomAssociation child : children) {
			relations.add(TaskRelation.subtask(getTaskIdFromTaskUrl(child.getUri())));
		}
		List<TFSCustomAssociation> parents = TFSTaskRelationUtil.getTFSCustomAssociations(taskData,
				TFSCustomAssociation.AssociationType.PARENT);
		for (TFSCustomAssociation parent : parents) {
			relations.add(TaskRelation.parentTask(getTaskIdFromTaskUrl(parent.getUri())));
		}
		return relations;
	}

	@Override
	public boolean canDeleteTask(TaskRepository repository, ITask task) {
		return true;
	}

	@Override
	public IStatus deleteTask(TaskRepository repository, ITask task, IProgressMonitor monitor) throws CoreException {
		getClient(repository).deleteWorkitem(repository, task.getTaskId(), monitor);
		// OK is returned only when the client's delete returns without throwing.
		return Status.OK_STATUS;
	}

	@Override
	public Object getAdapter(Class adapter) {
		// Any adapter type that TaskRepositoryAuthenticationService satisfies gets a new service
		// on each call. RepositoryConnectorAdapter must match exactly, and every other type goes
		// to the platform adapter manager.
		if (TaskRepositoryAuthenticationService.class.isAssignableFrom(adapter)) {
			return new TfsAuthenticationService(this);
		} else if (adapter == RepositoryConnectorAdapter.class) {
			return new TFSRepositoryConnectorAdapter(this);
		}

		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	public void validateConnection(TaskRepository repository, IProgressMonitor monitor) throws CoreException {
		// Succeeds when the client obtains a connection without throwing, and the returned
		// connection is not kept.
		getClient(repository).getConnection(repository, monitor);
	}

	public TFSClient getClient(TaskRepository repository) {
		// Each call passes through the synchronized getClientManager, so the first call here also
		// creates the manager.
		return getClientManager().getClient(repository);
	}

	public Project[] fetchProjects(TaskRepository repository, IProgressMonitor monitor) throws CoreException {
		return getClient(repository).getTeamProjects(repository, monitor);
	}

}
