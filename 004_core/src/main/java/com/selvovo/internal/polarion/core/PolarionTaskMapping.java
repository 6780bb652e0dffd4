/*
 * A task mapping that also carries a project id and a work item type id, both fixed at
 * construction.
 */
package com.selvovo.internal.polarion.core;

import org.eclipse.mylyn.tasks.core.TaskMapping;

public class PolarionTaskMapping extends TaskMapping {

	private final String projectId;
	private final String typeId;

	public PolarionTaskMapping(String projectId, String typeId) {
		this.projectId = projectId;
		this.typeId = typeId;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getTypeId() {
		return typeId;
	}

}
