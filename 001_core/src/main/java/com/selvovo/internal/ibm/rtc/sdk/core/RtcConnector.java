/*
 * Implements the Mylyn repository connector for RTC work items: it converts between task URLs,
 * encoded task ids and repository URLs, fetches and deletes work items and runs stored queries
 * through a per-repository RtcClient, and copies task data onto local tasks. Clients come from one
 * RtcSdkClientManager, created lazily from the plugin's configuration cache file and persisted by
 * saveConfiguration. The constructor registers the instance with RtcCorePlugin, which
 * RtcAttributeMapper uses to reach the clients. Remote operations follow the order: get client,
 * ensure login, then act.
 */
package com.selvovo.internal.ibm.rtc.sdk.core;

import com.ibm.team.repository.common.UUID;
import com.selvovo.commons.tasks.core.RepositoryConnectorAdapter;
import com.selvovo.commons.tasks.core.TaskRepositoryAuthenticationService;

import java.io.File;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.core.CoreUtil;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.mylyn.tasks.core.data.TaskMapper;
import org.eclipse.mylyn.tasks.core.sync.ISynchronizationSession;

/**
 * The rtc-sdk connector.
 * 
 */
public class RtcConnector extends AbstractRepositoryConnector implements IAdaptable {

	/**
	 * Created once in the constructor and returned by getTaskDataHandler for every repository.
	 */
	private final RtcTaskDataHandler taskDataHandler;

	private final AbstractTaskAttachmentHandler taskAttachmentHandler = new RtcAttachmentHandler();

	/**
	 * Null until getClientManager first runs; the field is only read and written inside that
	 * synchronized method.
	 */
	private RtcSdkClientManager clientManager;

	public RtcConnector() {
		// Early plugin initialization
		RtcCorePlugin.getDefault();

		// Registers this instance so static callers reach the same client manager; it happens
		// before the task data handler is created.
		RtcCorePlugin.setConnector(this);

		taskDataHandler = new RtcTaskDataHandler();
	}

	public synchronized RtcClient getClient(TaskRepository taskRepository) {
		return getClientManager().getClient(taskRepository);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		// Matches the authentication service type or any subclass of it and returns a new service
		// object on each call; other types fall through to the platform adapter manager.
		if (TaskRepositoryAuthenticationService.class.isAssignableFrom(adapter)) {
			return new RtcAuthenticationService();
		} else if (adapter == RepositoryConnectorAdapter.class) {
			return getRepositoryConnectorAdapter();
		}
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	public RtcConnectorAdapter getRepositoryConnectorAdapter() {
		return new RtcConnectorAdapter(this);
	}

	@Override
	public String getConnectorKind() {
		return IRtcCoreConstants.CONNECTOR_KIND;
	}

	@Override
	public RtcTaskDataHandler getTaskDataHandler() {
		return taskDataHandler;
	}

	@Override
	public AbstractTaskAttachmentHandler getTaskAttachmentHandler() {
		return taskAttachmentHandler;
	}

	@Override
	public String getLabel() {
		return Messages.RtcSdkConnector_Label;
	}

	@Override
	public boolean canSynchronizeTask(TaskRepository taskRepository, ITask task) {
		return true;
	}

	@Override
	public boolean canCreateNewTask(TaskRepository taskRepository) {
		return true;
	}

	@Override
	public boolean canCreateTaskFromKey(TaskRepository taskRepository) {
		return false;
	}

	@Override
	public String getRepositoryUrlFromTaskUrl(String url) {
		// format: http://hostname:port/contextPath/resource/itemOid/com.ibm.team.workitem.WorkItem/<uuid>
		try {
			return url.substring(0, url.indexOf("/resource/"));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getTaskIdFromTaskUrl(String url) {
		// the task id is the encoded uuid following the work item type segment, without query parameters
		if (url == null || !url.contains(IRtcCoreConstants.ITEM_TYPE_WORKITEM)) {
			return null;
		}
		// E.g. a URL ending in the type segment followed by /_Ab1?x=y becomes /_Ab1?x=y, then
		// _Ab1?x=y, then _Ab1 before encoding; text before the first occurrence of the segment is
		// ignored.
		String pathWithSlashAndParams = StringUtils.substringAfter(url, IRtcCoreConstants.ITEM_TYPE_WORKITEM);
		String pathWithParams = StringUtils.removeStart(pathWithSlashAndParams, "/");
		String uuid = StringUtils.substringBefore(pathWithParams, "?");
		return CoreUtil.encode(uuid);
	}

	@Override
	public String getTaskUrl(String repositoryUrl, String taskId) {
		String decodedId = CoreUtil.decode(taskId);

		try {
			// Parses only to validate: a decoded id that is not a UUID string makes valueOf throw,
			// and no URL is built.
			UUID.valueOf(decodedId);
		} catch (IllegalArgumentException e) {
			return null;
		}

		// Builds the same layout that getRepositoryUrlFromTaskUrl and getTaskIdFromTaskUrl take
		// apart, so a repository URL and task id round-trip through it.
		StringBuilder url = new StringBuilder(120);

		url.append(repositoryUrl);
		url.append("/");
		url.append("resource");
		url.append("/");
		url.append("itemOid");
		url.append("/");
		url.append(IRtcCoreConstants.ITEM_TYPE_WORKITEM);
		url.append("/");
		url.append(decodedId);

		return url.toString();
	}

	@Override
	public TaskData getTaskData(TaskRepository taskRepository, String taskId, IProgressMonitor monitor)
			throws CoreException {
		monitor = Policy.monitorFor(monitor);
		// Of the ten work units, login takes one and building the task data the other nine.
		monitor.beginTask(Messages.RtcSdkConnector_Retrieving_task, 10);
		RtcClient client = getClient(taskRepository);

		client.ensureLoggedIn(Policy.subMonitorFor(monitor, 1));
		return client.createTaskData(taskId, Policy.subMonitorFor(monitor, 9));
	}

	@Override
	public boolean hasTaskChanged(final TaskRepository taskRepository, final ITask task, final TaskData taskData) {
		TaskAttribute modDate = RtcCoreAttributes.DATE_MODIFIED.getAttribute(taskData);
		// Missing modification data on either side counts as a change, forcing synchronization.
		if (modDate == null || task.getModificationDate() == null) {
			return true;
		}
		final Date newModDate = getTaskDataHandler().getAttributeMapper(taskRepository).getDateValue(modDate);

		if (newModDate.compareTo(task.getModificationDate()) != 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public IStatus performQuery(TaskRepository taskRepository, IRepositoryQuery query, TaskDataCollector collector,
			ISynchronizationSession session, IProgressMonitor monitor) {

		monitor = Policy.monitorFor(monitor);
		monitor.beginTask(Messages.RtcSdkConnector_Synchronizing_query, 4);
		try {
			RtcClient client = getClient(taskRepository);
			// The license check runs first, so an unlicensed install fails before any login; each
			// step consumes one unit.
			RtcUtil.checkLicense(Policy.subMonitorFor(monitor, 1));
			client.ensureLoggedIn(Policy.subMonitorFor(monitor, 1));
			client.performStoredQuery(query, collector, Policy.subMonitorFor(monitor, 1));
		} catch (CoreException e) {
			StatusHandler.log(e.getStatus());
			return e.getStatus();
		} finally {
			monitor.done();
		}
		return Status.OK_STATUS;
	}

	@Override
	public void updateRepositoryConfiguration(final TaskRepository taskRepository, IProgressMonitor monitor)
			throws CoreException {
		getClientManager().getRepositoryConfigurationHandler(taskRepository).fetchBareConfiguration(monitor);
	}

	@Override
	public void updateTaskFromTaskData(TaskRepository taskRepository, ITask task, TaskData taskData) {
		Date originalModificationDate = task.getModificationDate();
		new TaskMapper(taskData, true).applyTo(task);
		if (taskData.isPartial()) {
			// "applyTo" implicitly sets the modification date to the local time.
			// But, since partial task data is set up so that the modification date
			// is the last date that the task was synchronized, we clobber the 
			// partial-task update status by setting the date to the local time.
			task.setModificationDate(originalModificationDate);
		}

		// The completion date comes from the RTC value of the attribute mapped to Mylyn's
		// completion key, read against the client's repository configuration and cast to
		// Timestamp.
		RtcAttribute dateCompletedAttr = RtcAttribute.getCoreAttributeForMylynKey(TaskAttribute.DATE_COMPLETION);

		Timestamp completedTime;
		try {
			completedTime = (Timestamp) dateCompletedAttr.getRtcValue(taskData, getClient(taskRepository)
					.getRepositoryConfiguration());
		} catch (CoreException e) {
			// A read failure is treated like an absent value, so the local completion date is
			// cleared rather than left unchanged.
			completedTime = null;
		}

		if (completedTime != null) {
			task.setCompletionDate(completedTime);
		} else {
			task.setCompletionDate(null);
		}
	}

	public synchronized RtcSdkClientManager getClientManager() {
		if (clientManager == null) {
			// Created on first use, so the plugin's cache file location is only resolved once a
			// client or configuration is needed.
			File cacheFile = RtcCorePlugin.getDefault().getRepositoryConfigurationCacheFile();
			clientManager = new RtcSdkClientManager(cacheFile);
		}
		return clientManager;
	}

	public void saveConfiguration() {
		// Delegates persistence to the client manager's writeCache, creating the manager first if
		// needed.
		getClientManager().writeCache();
	}

	@Override
	public boolean canDeleteTask(TaskRepository repository, ITask task) {
		return true;
	}

	@Override
	public IStatus deleteTask(TaskRepository repository, ITask task, IProgressMonitor monitor) throws CoreException {
		RtcClient client = getClient(repository);
		// Task ids are kept encoded, as getTaskIdFromTaskUrl produces them, so the raw UUID is
		// recovered before the remote delete.
		String taskId = CoreUtil.decode(task.getTaskId());
		client.deleteWorkItem(taskId, monitor);
		return Status.OK_STATUS;
	}
}
