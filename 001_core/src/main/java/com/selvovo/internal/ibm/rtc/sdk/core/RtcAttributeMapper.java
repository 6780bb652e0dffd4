/*
 * Supplies attribute options and repository keys for task data, preferring values from the
 * repository configuration of the client reached through the connector registered in
 * RtcCorePlugin, and falling back to Mylyn's default mapping whenever that configuration is
 * missing or has nothing for the attribute.
 */
package com.selvovo.internal.ibm.rtc.sdk.core;

import com.selvovo.internal.ibm.rtc.sdk.core.config.RtcSdkRepositoryConfiguration;

import java.util.Map;

import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;

public class RtcAttributeMapper extends TaskAttributeMapper {

	public RtcAttributeMapper(TaskRepository taskRepository) {
		super(taskRepository);
	}

	@Override
	public Map<String, String> getOptions(TaskAttribute attribute) {
		// Reaches the client through the globally registered connector, so an RtcConnector must
		// have been constructed before options are requested.
		RtcSdkRepositoryConfiguration repoConfig = RtcCorePlugin.getConnector().getClientManager()
				.getClient(getTaskRepository()).getRepositoryConfiguration();

		if (repoConfig != null) {
			Map<String, String> retOptions = repoConfig.getOptionsForAttribute(attribute);
			if (retOptions != null) {
				return retOptions;
			}
		}
		return super.getOptions(attribute);

	}

	@Override
	public String mapToRepositoryKey(TaskAttribute parent, String key) {
		String mappedKeyName = RtcAttribute.getCoreRtcKeyForMylynKey(key);
		if (mappedKeyName != null) {
			return mappedKeyName;
		}
		return super.mapToRepositoryKey(parent, key);
	}
}
