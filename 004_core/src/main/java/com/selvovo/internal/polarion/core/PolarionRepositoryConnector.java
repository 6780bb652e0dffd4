package com.selvovo.internal.polarion.core;

import com.selvovo.internal.polarion.core.client.PolarionClient;
import com.selvovo.internal.polarion.core.client.PolarionClientManager;
import com.selvovo.internal.polarion.core.exceptions.PolarionException;
import com.selvovo.internal.polarion.core.tasktop.DefaultTaskSchema;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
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

/**
 * Mylyn connector for Polarion. The licence check and all server access go through the client
 * manager held here.
 */
public class PolarionRepositoryConnector extends AbstractRepositoryConnector {

	private PolarionClientManager clientManager;

	private final PolarionTaskDataHandler taskDataHandler = new PolarionTaskDataHandler();

	private final PolarionTaskAttachmentHandler attachmentHandler = new PolarionTaskAttachmentHandler();

	public PolarionRepositoryConnector() {
		// PolarionAuthenticationUtil reaches the client manager only through this registration
		// with the plugin.
		PolarionCorePlugin.setRepositoryConnector(this);
	}

	@Override
	public boolean canCreateNewTask(TaskRepository repository) {
		return true;
	}

	@Override
	public boolean canCreateTaskFromKey(TaskRepository repository) {
		return true;
	}

	@Override
	public String getConnectorKind() {
		return PolarionCoreConstants.CONNECTOR_KIND;
	}

	@Override
	public String getLabel() {
		return "Polarion ALM (supports " + PolarionCoreConstants.MINIMAL_SUPPORTED_VERSION + " and later)";
	}

	/**
	 * Everything before the first "/#/" is the repository URL, so "base/#/project/p/workitem?id=X"
	 * gives "base". Returns null when there is no "/#/".
	 */
	@Override
	public String getRepositoryUrlFromTaskUrl(String url) {
		if (url == null) {
			return null;
		}

		int index = url.indexOf(PolarionCoreConstants.URL_ROOT_ANCHOR);
		return index == -1 ? null : url.substring(0, index);
	}

	@Override
	public TaskData getTaskData(TaskRepository taskRepository, String taskId, IProgressMonitor monitor)
			throws CoreException {
		// The licence is checked before the server is contacted. A failure becomes a CoreException
		// carrying the warning status.
		if (!PolarionAuthenticationUtil.isAuthenticated(monitor, taskRepository)) {
			throw new CoreException(PolarionAuthenticationUtil.createValidationErrorStatus());
		}

		PolarionClient client = getClientManager().getClient(taskRepository);
		try {
			return client.getTaskData(taskId, taskRepository, monitor);
		} catch (PolarionException e) {
			// A cancellation wrapped in a PolarionException is rethrown unwrapped, so callers see
			// a cancel rather than an error.
			if (e.getStatus() != null && e.getStatus().getException() instanceof OperationCanceledException) {
				throw (OperationCanceledException) e.getStatus().getException();
			}
			throw new CoreException(e.getStatus());
		}
	}

	@Override
	public String getTaskIdFromTaskUrl(String url) {
		String workitemUri = PolarionUtil.getWorkitemUriFromUrl(url);
		if (null != workitemUri) {
			return PolarionUtil.encode(workitemUri);
		}
		return null;
	}

	@Override
	public String getTaskUrl(String repositoryUrl, String taskId) {
		String decodedTaskId = PolarionUtil.decode(taskId);
		String workItemId = PolarionUtil.extractWorkItemIdFromUri(decodedTaskId);
		if (null != workItemId) {
			return repositoryUrl + PolarionCoreConstants.URL_ROOT_ANCHOR + "project/"
					+ PolarionUtil.extractProjectIdFromUri(decodedTaskId)
					+ PolarionCoreConstants.URL_GET_SHOW_WORKITEM + workItemId;
		}
		return null;
	}

	@Override
	public URL getAuthenticatedUrl(TaskRepository repository, IRepositoryElement element) {
		// A MalformedURLException yields null rather than the default URL. Elements that are
		// neither tasks nor queries fall through to super.
		try {
			if (element instanceof ITask) {
				ITask task = (ITask) element;
				String taskUrl = getTaskUrl(repository.getRepositoryUrl(), task.getTaskId());
				return new URL(taskUrl);
			} else if (element instanceof IRepositoryQuery) {
				IRepositoryQuery query = (IRepositoryQuery) element;
				String queryString = PolarionClient.getQueryString(query);

				String serverUrl = query.getRepositoryUrl();
				// The query string is appended as returned by PolarionClient.getQueryString.
				String queryUrl = serverUrl + PolarionCoreConstants.URL_ROOT_ANCHOR + "workitems?query=" + queryString;
				return new URL(queryUrl);
			}
		} catch (MalformedURLException e) {
			// fatal; return null
			return null;
		}

		// fall back to default
		return super.getAuthenticatedUrl(repository, element);
	}

	@Override
	public boolean hasTaskChanged(TaskRepository taskRepository, ITask task, TaskData taskData) {

		// use the task's modification date attribute
		TaskMapper mapper = getTaskMapping(taskData);
		Date repositoryDate = mapper.getModificationDate();
		Date localDate = task.getModificationDate();

		return !repositoryDate.equals(localDate);
	}

	@Override
	public IStatus performQuery(TaskRepository repository, IRepositoryQuery query, TaskDataCollector collector,
			ISynchronizationSession session, IProgressMonitor monitor) {

		// Unlike getTaskData, a licence failure here is returned as a status rather than thrown.
		if (!PolarionAuthenticationUtil.isAuthenticated(monitor, repository)) {
			return PolarionAuthenticationUtil.createValidationErrorStatus();
		}

		PolarionClient client = getClientManager().getClient(repository);
		IStatus result = Status.OK_STATUS;

		try {
			// The repository configuration is fetched once, before the first query, if not yet
			// initialized.
			if (!client.getRepositoryConfiguration().isInitialized()) {
				client.updateRepositoryConfiguration(repository, monitor);
			}
			client.performQuery(repository, query, collector, monitor);
		} catch (PolarionException e) {
			result = e.getStatus();
		}

		return result;
	}

	@Override
	public void updateRepositoryConfiguration(TaskRepository taskRepository, IProgressMonitor monitor)
			throws CoreException {
		PolarionClient client = getClientManager().getClient(taskRepository);

		try {
			client.updateRepositoryConfiguration(taskRepository, monitor);
		} catch (PolarionException e) {
			throw new CoreException(e.getStatus());
		}
	}

	@Override
	public void updateTaskFromTaskData(TaskRepository taskRepository, ITask task, TaskData taskData) {

		// track the old modification date so it can be restored for partial task data
		Date oldModificationDate = task.getModificationDate();

		TaskMapper mapping = getTaskMapping(taskData);
		mapping.applyTo(task);

		// Partial data keeps the old date. hasTaskChanged compares dates, so a later full fetch is
		// still seen as a change.
		if (taskData.isPartial()) {
			task.setModificationDate(oldModificationDate);
		} else {

			// must set the TaskKind as well
			task.setTaskKind(taskData.getRoot().getMappedAttribute(TaskAttribute.TASK_KIND).getValue());

			// fetch the modifiedDate from the mapped attribute instead of
			// TaskMapper.getModificationDate
			TaskAttribute modificationAttribute = taskData.getRoot().getMappedAttribute(
					DefaultTaskSchema.DATE_MODIFICATION.getKey());
			Date dateModified = taskData.getAttributeMapper().getDateValue(modificationAttribute);
			task.setModificationDate(dateModified);
		}

		// Runs for partial and full data alike. A present but null or empty resolution clears any
		// completion date set by applyTo, while a missing attribute leaves it untouched.
		TaskAttribute resolutionAttribute = taskData.getRoot().getMappedAttribute(DefaultTaskSchema.RESOLUTION.getKey());
		if (resolutionAttribute != null
				&& (resolutionAttribute.getValue() == null || resolutionAttribute.getValue().length() == 0)) {
			task.setCompletionDate(null);
		}
	}

	@Override
	public TaskMapper getTaskMapping(TaskData taskData) {
		return new PolarionTaskMapper(taskData);
	}

	public PolarionClientManager getClientManager() {
		// Created lazily on first use and backed by the plugin's configuration cache file.
		if (clientManager == null) {
			File configurationCacheFile = PolarionCorePlugin.getDefault().getRepositoryConfigurationCacheFile();
			clientManager = new PolarionClientManager(configurationCacheFile);
		}
		return clientManager;
	}

	public void saveConfiguration() {
		// Nothing is written if the manager was never created.
		if (clientManager != null) {
			clientManager.writeCache();
		}
	}

	@Override
	public PolarionTaskDataHandler getTaskDataHandler() {
		return taskDataHandler;
	}

	@Override
	public boolean hasRepositoryDueDate(TaskRepository taskRepository, ITask task, TaskData taskData) {
		return true;
	}

	@Override
	public Collection<TaskRelation> getTaskRelations(TaskData taskData) {
		ArrayList<TaskRelation> relations = new ArrayList<TaskRelation>();
		TaskAttribute linkedAttributes = taskData.getRoot().getAttribute(
				PolarionTaskSchema.BACKLINKED_WORKITEMS.getKey());
		Map<String, TaskAttribute> attributes = linkedAttributes.getAttributes();
		Collection<TaskAttribute> linkedWorkitems = attributes.values();
		for (TaskAttribute linkedWorkItemAttribute : linkedWorkitems) {
			TaskAttribute uriAttribute = linkedWorkItemAttribute
					.getAttribute(PolarionCoreConstants.LINKED_WORKITEM_URI);
			TaskAttribute roleAttribute = linkedWorkItemAttribute.getAttribute(PolarionCoreConstants.LINKED_WORKITEM_ROLE);
			String role = roleAttribute.getValue();
			if (role.equals("depends_on")) {
				String uri = uriAttribute.getValue();
				relations.add(TaskRelation.subtask(PolarionUtil.encode(uri)));
			}
		}

		return relations;
	}

	@Override
	public AbstractTaskAttachmentHandler getTaskAttachmentHandler() {
		return attachmentHandler;
	}

	/**
	 * Produces repository URL + REVISION_PUBLIC_URL + revision.
	 */
	public String getPublicRevisionUrl(TaskRepository repository, String revision) {
		return repository.getRepositoryUrl() + PolarionAttribute.REVISION_PUBLIC_URL + revision;
	}
}
