package com.selvovo.internal.ibm.rtc.sdk.core;

import com.ibm.team.repository.common.UUID;
import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkProjectAreaSchema;
import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkRepositoryConfiguration;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskInitializationData;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;

public class RtcTaskDataHandler extends AbstractTaskDataHandler {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler#getAttributeMapper(org.eclipse.mylyn.tasks.core.
	 * TaskRepository)
	 */
	@Override
	public TaskAttributeMapper getAttributeMapper(TaskRepository taskRepository) {
		return new RtcAttributeMapper(taskRepository);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler#initializeTaskData(org.eclipse.mylyn.tasks.core.
	 * TaskRepository, org.eclipse.mylyn.tasks.core.data.TaskData, org.eclipse.mylyn.tasks.core.ITaskMapping,
	 * org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public boolean initializeTaskData(TaskRepository repository, TaskData data, ITaskMapping initializationData,
			IProgressMonitor monitor) throws CoreException {

		// Substitutes a no-op monitor when the caller passes null.
		monitor = Policy.monitorFor(monitor);

		// Requires the connector to have been set on the plugin. Otherwise getConnector() returns
		// null here.
		RtcClient client = RtcCorePlugin.getConnector().getClientManager().getClient(repository);

		// initialization data returned from TaskMapper.getInitializationData
		// required at this point
		UUID projectArea = getProjectAreaId(client, initializationData.getProduct(), monitor);
		if (projectArea == null) {
			throw RtcUtil.asCoreException(Messages.RtcTaskDataHandler_UnableToInitializeProjectArea, null);
		}

		String kind = initializationData.getTaskKind();
		if (kind == null) {
			throw RtcUtil.asCoreException(Messages.RtcTaskDataHandler_UnableToInitializeKind, null);
		}

		// Core attributes are created before custom ones, so addCustomAttributes skips custom
		// attributes whose key a core attribute already uses.
		for (RtcAttribute attr : RtcCoreAttributes.values()) {
			attr.createAttribute(data);
		}

		// set values for predefined static attributes
		client.ensureProjectAreaHasConfiguration(projectArea, monitor);
		addCustomAttributes(projectArea, kind, client, data);
		// PRODUCT and TASK_KIND resolve to the PROJECT_AREA and TYPE attributes created above. The
		// stored value is the UUID string even when a name was given.
		data.getRoot().getMappedAttribute(TaskAttribute.PRODUCT).setValue(projectArea.getUuidValue());
		data.getRoot().getMappedAttribute(TaskAttribute.TASK_KIND).setValue(kind);

		// Only TaskInitializationData carries per-attribute values. These are copied after product
		// and kind are set, so a non-empty entry for those ids overrides them. Null or empty
		// entries leave the defaults.
		if (initializationData instanceof TaskInitializationData) {
			// suck additional information from the TaskMapping and install it into data. this includes things like
			// summary, and description (and any other field set by the user before the wizard was advanced/completed.
			TaskInitializationData realInitializationData = (TaskInitializationData) initializationData;
			for (final TaskAttribute attribute : data.getRoot().getAttributes().values()) {
				String inDataValue = realInitializationData.getAttribute(RtcAttribute.getMylynKeyForRtcKey(attribute
						.getId()));
				if (!StringUtils.isEmpty(inDataValue)) {
					//then this client has an initial value for this attribute.
					attribute.setValue(inDataValue);
				}
			}
		}

		// Create a new comment attribute (good Mylyn practice, see docs for data model)
		data.getRoot().createAttribute(TaskAttribute.COMMENT_NEW);

		//in case we have related artifact things to add...
		RtcCoreAttributes.getOrCreateExternalLinksAttribute(data);

		// Every failure path above throws instead of returning false.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler#canGetMultiTaskData(org.eclipse.mylyn.tasks.core.
	 * TaskRepository)
	 */
	@Override
	public boolean canGetMultiTaskData(TaskRepository taskRepository) {
		// Lets Mylyn fetch tasks in batches through getMultiTaskData instead of one at a time.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler#getMultiTaskData(org.eclipse.mylyn.tasks.core.
	 * TaskRepository, java.util.Set, org.eclipse.mylyn.tasks.core.data.TaskDataCollector,
	 * org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void getMultiTaskData(TaskRepository repository, Set<String> taskIds, TaskDataCollector collector,
			IProgressMonitor monitor) throws CoreException {
		RtcClient client = RtcCorePlugin.getConnector().getClientManager().getClient(repository);
		client.getMultiTaskData(taskIds, collector, monitor);
	}

	private void addCustomAttributes(final UUID projectArea, final String kind, final RtcClient client,
			final TaskData taskData) {
		RtcSdkProjectAreaSchema schema = client.getRepositoryConfiguration().getSchemaForProjectArea(projectArea);
		Set<RtcAttribute> customAttributes = schema.getCustomAttributes(kind);

		for (RtcAttribute attribute : customAttributes) {
			// Read-only custom attributes are not created for new task data, and neither are keys
			// that already exist.
			if (taskData.getRoot().getAttribute(attribute.getRtcKey()) == null && !attribute.isReadOnly()) {
				attribute.createAttribute(taskData);
			}
		}
	}

	private UUID getProjectAreaId(final RtcClient client, final String project, final IProgressMonitor monitor)
			throws CoreException {
		RtcSdkRepositoryConfiguration configuration = client.getRepositoryConfiguration();
		try {
			// A value that parses as a UUID is returned without checking that the project area
			// exists.
			return UUID.valueOf(project);
		} catch (IllegalArgumentException e) {
			// ensure we have a cached repository configuration for the use case where the repository configuration
			// was not already available
			client.ensureConfiguration(monitor);
			UUID projectId = configuration.getProjectAreaByName(project);
			if (projectId != null) {
				return projectId;
			}
		}
		// Null means the value is neither a UUID nor a known project area name.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler#postTaskData(org.eclipse.mylyn.tasks.core.
	 * TaskRepository, org.eclipse.mylyn.tasks.core.data.TaskData, java.util.Set,
	 * org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public RepositoryResponse postTaskData(TaskRepository repository, TaskData taskData,
			Set<TaskAttribute> oldAttributes, IProgressMonitor monitor)
			throws CoreException {
		
		// The license is checked before anything is sent to the repository.
		RtcUtil.checkLicense(monitor);

		// A null or empty task id marks new task data. It is created rather than updated.
		boolean isNewTaskData = StringUtils.isEmpty(taskData.getTaskId());
		RtcClient client = RtcCorePlugin.getConnector().getClient(repository);

		if (isNewTaskData) {
			String newEncodedTaskId = client.createRtcTask(taskData, monitor);
			// The response carries the id returned by the create call, since the task data had
			// none.
			return new RepositoryResponse(RepositoryResponse.ResponseKind.TASK_CREATED, newEncodedTaskId);
		} else {
			client.updateRtcTask(taskData, oldAttributes, monitor);
			return new RepositoryResponse(RepositoryResponse.ResponseKind.TASK_UPDATED, taskData.getTaskId());
		}
	}

}
