/*
 * Translates generic Mylyn attribute keys to this repository's schema keys and supplies choice
 * lists for the project and type attributes. Those lists come from the repository configuration of
 * a client that is looked up once, when the mapper is built. The connector and its client manager
 * must therefore be available at construction. Type options depend on the task's current "project"
 * attribute, so that attribute must exist before type options are requested.
 */
package com.selvovo.internal.polarion.core;

import com.polarion.alm.ws.client.types.projects.Project;
import com.selvovo.internal.polarion.core.client.PolarionClient;
import com.selvovo.internal.polarion.core.model.WorkItemType;
import com.selvovo.internal.polarion.core.tasktop.DefaultTaskSchema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;

class PolarionTaskAttributeMapper extends TaskAttributeMapper {
	private final PolarionClient client;

	PolarionTaskAttributeMapper(TaskRepository taskRepository) {
		super(taskRepository);
		client = PolarionCorePlugin.getRepositoryConnector().getClientManager().getClient(getTaskRepository());
	}

	@Override
	public String mapToRepositoryKey(TaskAttribute parent, String key) {
		// These keys (and the ids of custom fields) are renamed. Every other key uses the default mapping.
		if (key.equals("resolution")) {
			return DefaultTaskSchema.RESOLUTION.getKey();
		} else if (key.equals("assignee")) {
			return DefaultTaskSchema.USER_ASSIGNED.getKey();
		} else if (key.equals("task_relations")) {
			return PolarionTaskSchema.LINKED_WORKITEMS.getKey();
		} else if (key.equals("severity") || key.equals("title") || key.equals("description")) {
			// Title maps to the summary key, and the other two keys are prefixed, so "severity"
			// becomes "task.common.severity".
			return key.equals("title") ? DefaultTaskSchema.SUMMARY.getKey() : "task.common." + key;
		} else if (key.equals("dueDate")) {
			return PolarionTaskSchema.DUE_DATE.getKey();
		} else if (parent != null && parent.getAttribute("custom.attribute." + key) != null) {
			return "custom.attribute." + key;
		}
		return super.mapToRepositoryKey(parent, key);
	}

	@Override
	public Map<String, String> getOptions(TaskAttribute attribute) {
		if (attribute.getId().equals("project")) {
			return getProjectOptions();
		} else if (attribute.getId().equals(TaskAttribute.TASK_KIND)) {
			return getTypeOptions(attribute);
		}
		return super.getOptions(attribute);
	}

	private Map<String, String> getTypeOptions(TaskAttribute attribute) {
		String projectId = getProjectIdFromTaskAttribute(attribute);
		// When the configuration has no type list for the project, the method returns an empty
		// map. Each type id maps to its display name, and a duplicate id keeps the last name seen.
		List<WorkItemType> types = client.getRepositoryConfiguration().getTypes(projectId);
		HashMap<String, String> options = new HashMap<String, String>();
		if (types != null) {
			for (WorkItemType workItemType : types) {
				options.put(workItemType.getTypeId(), workItemType.getTypeName());
			}
			return options;
		}
		return options;
	}

	private String getProjectIdFromTaskAttribute(TaskAttribute attribute) {
		// Reads from the task's root, not from the attribute's parent. A missing "project"
		// attribute makes getValue throw NullPointerException.
		TaskAttribute projectAttribute = attribute.getTaskData().getRoot().getAttribute("project");
		return projectAttribute.getValue();
	}

	private Map<String, String> getProjectOptions() {
		// The project array is iterated directly, so the configuration must return an array rather
		// than null. Options map project id to project name.
		Project[] rawProjects = client.getRepositoryConfiguration().getProjects();
		Map<String, String> projects = new HashMap<String, String>();
		for (Project project : rawProjects) {
			projects.put(project.getId(), project.getName());
		}
		return projects;
	}

	@Override
	public List<String> getValueLabels(TaskAttribute taskAttribute) {
		// Adds nothing beyond the inherited labels.
		return super.getValueLabels(taskAttribute);
	}

}
