package com.selvovo.internal.microsoft.tfs.core.client.configuration;

import java.io.Serializable;
import java.util.Map;

/**
 * A team project as the repository configuration keeps it: GUID, name and the configurations of
 * its work item types by type name. A null map means the details have not been read yet. Ordered by
 * name, ignoring case.
 */
public class ProjectConfiguration implements Serializable, Comparable<ProjectConfiguration> {
	private static final long serialVersionUID = 1L;

	private final String guid;
	private final String projectName;
	private final Map<String, WorkItemTypeConfiguration> workItemConfigurations;

	public ProjectConfiguration(String guid, String projectName,
			Map<String, WorkItemTypeConfiguration> workItemConfigurations) {
		this.guid = guid;
		this.projectName = projectName;
		this.workItemConfigurations = workItemConfigurations;
	}

	public String getGuid() {
		return guid;
	}

	public String getProjectName() {
		return projectName;
	}

	public Map<String, WorkItemTypeConfiguration> getWorkItemConfigurations() {
		return workItemConfigurations;
	}

	public int compareTo(ProjectConfiguration other) {
		return projectName.compareToIgnoreCase(other.projectName);
	}
}
