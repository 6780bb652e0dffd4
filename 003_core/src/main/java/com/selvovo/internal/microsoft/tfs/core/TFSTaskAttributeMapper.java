/*
 * Maps task attributes for TFS repositories, taking option lists from the repository configuration
 * held by the connector's client and renaming the product key to the team project key.
 */
package com.selvovo.internal.microsoft.tfs.core;

import com.selvovo.internal.microsoft.tfs.core.client.TFSClient;
import com.selvovo.internal.microsoft.tfs.core.client.configuration.TFSRepositoryConfiguration;

import java.util.Map;

import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;

public class TFSTaskAttributeMapper extends TaskAttributeMapper {

	public TFSTaskAttributeMapper(TaskRepository taskRepository) {
		super(taskRepository);
	}

	@Override
	public Map<String, String> getOptions(TaskAttribute attribute) {
		// options configured in the repository take precedence; otherwise fall back to the default options
		TFSClient client = TFSCorePlugin.getRepositoryConnector().getClient(getTaskRepository());
		TFSRepositoryConfiguration repositoryConfiguration = client.getRepositoryConfiguration();
		Map<String, String> options = repositoryConfiguration.getOptions(attribute);
		// A null or empty map counts as no configured options, so the mapper's own defaults are
		// used instead.
		if (options != null && options.size() != 0) {
			return options;
		}
		return super.getOptions(attribute);
	}

	@Override
	public String mapToRepositoryKey(TaskAttribute parent, String key) {
		// TFS uses the team project instead of task.common.product
		if (TaskAttribute.PRODUCT.equals(key)) {
			return "task.tfs.team.project";
		}
		return key;
	}

}
