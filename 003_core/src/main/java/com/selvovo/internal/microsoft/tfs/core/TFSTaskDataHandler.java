/*
 * Creates, initializes and submits TFS work items as task data. New tasks and sub-tasks get their
 * work item type and team project written as attributes, the project's details are ensured through
 * the repository client, and TFSTaskDataUtil fills in the rest. Submission and validation share
 * one private postTaskData: new items are created directly, while existing ones are fetched and
 * posted only when a writable attribute changed, and a real update then notifies the submission
 * listeners.
 */
package com.selvovo.internal.microsoft.tfs.core;

import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.selvovo.client.associations.core.events.TaskSubmissionNotifier;
import com.selvovo.internal.microsoft.tfs.core.client.TFSClient;
import com.selvovo.internal.microsoft.tfs.core.client.TFSTaskDataUtil;
import com.selvovo.internal.microsoft.tfs.core.client.TFSTaskSchema;
import com.selvovo.internal.microsoft.tfs.core.exceptions.TFSInvalidWorkItemException;

import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public class TFSTaskDataHandler extends AbstractTaskDataHandler {

	public static final String TASK_DATA_VERSION_1_0 = "1.0";

	/**
	 * used when registering an extra schema extension for subtask creation.
	 */
	private ITFSSubTaskTypeProvider tfsSubTaskTypeProvider;

	/**
	 * Connector handed to the submission listeners after an update.
	 */
	private final TFSRepositoryConnector connector;

	public TFSTaskDataHandler(TFSRepositoryConnector tfsRepositoryConnector) {
		this.connector = tfsRepositoryConnector;
	}

	@Override
	public TaskAttributeMapper getAttributeMapper(TaskRepository taskRepository) {
		return new TFSTaskAttributeMapper(taskRepository);
	}

	@Override
	public boolean initializeTaskData(TaskRepository repository, TaskData data, ITaskMapping initializationData,
			IProgressMonitor monitor) throws CoreException {

		// The task kind (work item type) and the product (team project) are both required; a
		// missing type throws before anything is written, a missing project only after the type
		// attribute exists.
		String workitemType = initializationData.getTaskKind();
		if (workitemType == null) {
			throw TFSUtil.newCoreException(RepositoryStatus.ERROR_INTERNAL,
					Messages.TFSTaskDataHandler_init_missing_work_item_type);
		}
		TaskAttribute taskTypeAttribute = TFSTaskSchema.getDefault().TFS_TASK_KIND.createAttribute(data.getRoot());
		taskTypeAttribute.setValue(workitemType);

		String teamProject = initializationData.getProduct();
		if (teamProject == null) {
			throw TFSUtil.newCoreException(RepositoryStatus.ERROR_INTERNAL,
					Messages.TFSTaskDataHandler_init_missing_team_project);
		}
		TaskAttribute teamProjectAttribute = TFSTaskSchema.getDefault().TEAM_PROJECT.createAttribute(data.getRoot());
		teamProjectAttribute.setValue(teamProject);

		TFSClient client = TFSCorePlugin.getRepositoryConnector().getClient(repository);
		// Project details are ensured for this team project before TFSTaskDataUtil initializes the
		// remaining attributes from the same project and type.
		client.ensureProjectHasDetails(teamProject, repository, monitor);

		TFSTaskDataUtil.initializeTaskData(repository, data, teamProject, workitemType);

		return true;
	}

	@Override
	public RepositoryResponse postTaskData(TaskRepository repository, TaskData taskData,
			Set<TaskAttribute> oldAttributes, IProgressMonitor monitor) throws CoreException {
		// Posts for real; validateTaskData below runs the same path with validation only.
		return postTaskData(repository, taskData, oldAttributes, false, monitor);
	}

	public RepositoryResponse validateTaskData(TaskRepository repository, TaskData taskData,
			Set<TaskAttribute> oldAttributes, IProgressMonitor monitor) throws CoreException,
			TFSInvalidWorkItemException {
		return postTaskData(repository, taskData, oldAttributes, true, monitor);
	}

	private RepositoryResponse postTaskData(TaskRepository repository, TaskData taskData,
			Set<TaskAttribute> oldAttributes, boolean justValidateNoPost, IProgressMonitor progress) throws CoreException,
			TFSInvalidWorkItemException {
		// Takes one unit of the caller's monitor; each branch below splits that unit into its own
		// steps.
		IProgressMonitor monitor = Policy.subMonitorFor(progress, 1);
		TFSUtil.checkAuthenticated(monitor);

		TFSClient client = TFSCorePlugin.getRepositoryConnector().getClient(repository);
		// New tasks are created, or only validated, in one step and return the client's response
		// without notifying listeners.
		if (taskData.isNew()) {
			monitor.beginTask(Messages.TFSTaskDataHandler_creating_task, 1);
			RepositoryResponse itemCreation = client.createNewWorkItem(repository, taskData, justValidateNoPost,
					monitor);
			monitor.done();
			return itemCreation;
		} else {
			monitor.beginTask(Messages.TFSTaskDataHandler_submitting_task, 2);
			// get the current work item from the server
			WorkItem workItem = client.getWorkItem(repository, taskData.getTaskId(), monitor);
			// Two steps: fetching the current work item is the first, posting or skipping is the
			// second, closed by done().
			monitor.worked(1);

			RepositoryResponse response = null;
			// only post if something has changed.
			if (hasChanged(oldAttributes)) {
				response = client.postTaskData(taskData, oldAttributes, workItem, justValidateNoPost, repository, monitor);
			} else {
				// With nothing writable changed, no request is sent and a TASK_UPDATED response
				// for the existing id is built locally, so the listeners below are still notified.
				response = new RepositoryResponse(RepositoryResponse.ResponseKind.TASK_UPDATED,
						taskData.getTaskId());
			}
			monitor.done();
			
			// Listeners run only for real submissions whose response is TASK_UPDATED, and they
			// receive the flag from TFSTaskDataUtil telling whether the completion state changed.
			if(!justValidateNoPost) {
				if(response != null && RepositoryResponse.ResponseKind.TASK_UPDATED.equals(response.getReposonseKind())){
					boolean completionStateChanged = TFSTaskDataUtil.completionStateChanged(taskData, repository);
					TaskSubmissionNotifier.getInstance().taskSubmitted(completionStateChanged, taskData, repository, connector);
				}
			}
			return response;
		}
	}

	/**
	 * Any attribute not marked read-only counts as a change; an empty set, or one holding only
	 * read-only attributes, means there is nothing to post.
	 */
	private boolean hasChanged(Set<TaskAttribute> oldAttributes) {
		for (TaskAttribute a : oldAttributes) {
			if (a.getMetaData().isReadOnly()) {
				continue;
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean canInitializeSubTaskData(TaskRepository repository, ITask task) {
		// disable builtin sub-task support
		return false;
	}

	@Override
	public boolean initializeSubTaskData(TaskRepository repository, TaskData taskData, TaskData parentTaskData,
			IProgressMonitor monitor) throws CoreException {
		TaskAttribute taskTypeAttribute = TFSTaskSchema.getDefault().TFS_TASK_KIND.createAttribute(taskData.getRoot());

		String workitemType;
		// A registered provider decides the sub-task type from the parent; otherwise the child
		// reuses the parent's work item type.
		if (tfsSubTaskTypeProvider != null) {
			workitemType = tfsSubTaskTypeProvider.getTaskTypeForSubTask(repository, parentTaskData);
		} else {
			TaskAttribute tfsTaskKind = parentTaskData.getRoot().getMappedAttribute(
					TFSTaskSchema.getDefault().TFS_TASK_KIND.getKey());
			workitemType = tfsTaskKind.getValue();
		}

		// A null type, for instance when the provider returns none, ends creation with a CANCEL
		// status rather than an error.
		if (workitemType == null) {
			// No workitem type was selected, so we must cancel the creation
			throw new CoreException(new Status(IStatus.CANCEL, "com.selvovo.microsoft.tfs.core",
					Messages.TFSTaskDataHandler_sub_task_creation_canceled));
		}
		taskTypeAttribute.setValue(workitemType);

		// default the team project to same value as parent
		TaskAttribute teamProjectAttribute = TFSTaskSchema.getDefault().TEAM_PROJECT.createAttribute(
				taskData.getRoot());
		TaskAttribute parentTaskTeamProjectAttribute = parentTaskData.getRoot().getMappedAttribute(
				TFSTaskSchema.getDefault().TEAM_PROJECT.getKey());
		// The child inherits the parent's team project, and its details are ensured before the
		// shared initialization runs, as in initializeTaskData.
		String teamProject = parentTaskTeamProjectAttribute.getValue();
		teamProjectAttribute.setValue(teamProject);

		TFSCorePlugin.getRepositoryConnector().getClient(repository).ensureProjectHasDetails(teamProject, repository,
				monitor);
		TFSTaskDataUtil.initializeTaskData(repository, taskData, teamProject, workitemType);

		// set the parent task id and the composite id of the parent
		TaskAttribute parentTaskIdAttrib = TFSTaskSchema.getDefault().PARENT_TASK_ID.createAttribute(
				taskData.getRoot());

		// The parent id attribute holds the work item id taken from the parent's composite task
		// id, and a nested attribute under it keeps the full composite id.
		parentTaskIdAttrib.setValue(TFSUtil.getWorkitemIdFromCompositeTaskId(parentTaskData.getTaskId()));

		TFSTaskSchema.getDefault().PARENT_TASK_COMPOSITE_ID.createAttribute(parentTaskIdAttrib).addValue(
				parentTaskData.getTaskId());

		return true;
	}

	/**
	 * register a sub-task schema extension.
	 * 
	 * @param tfsSubTaskTypeProvider
	 */
	public void setTFSSubTaskTypeProvider(ITFSSubTaskTypeProvider tfsSubTaskTypeProvider) {
		// Takes effect for later initializeSubTaskData calls; null restores the parent-type
		// default.
		this.tfsSubTaskTypeProvider = tfsSubTaskTypeProvider;
	}

}
