package com.selvovo.client.associations.core;

import com.selvovo.commons.tasks.core.TasktopTaskSchema;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;

/**
 * Helpers for task relations in task data.
 */
public class TaskAssociationsUtil {

	private static final TasktopTaskSchema SCHEMA = new TasktopTaskSchema();

	private TaskAssociationsUtil() {
	}

	/**
	 * Returns the relations attribute ({@code task_relations}, as the attribute mapper maps it)
	 * under the root, creating it if there is none. An existing attribute is returned unchanged, so
	 * the relations it holds are kept.
	 * 
	 * @param root
	 *            the root attribute of the task data
	 * @return the relations attribute
	 */
	public static TaskAttribute createRelationAttribute(TaskAttribute root) {
		TaskAttribute attribute = root.getMappedAttribute(SCHEMA.ASSOCIATIONS.getKey());
		if (attribute == null) {
			attribute = SCHEMA.ASSOCIATIONS.createAttribute(root);
		}
		return attribute;
	}

	/**
	 * Reads a relation string written by {@link TaskRelation#toString()}.
	 * 
	 * @param relationString
	 *            the text, may be null
	 * @return the relation, or null if the text is null or not a relation string
	 */
	public static TaskRelation getRelationFromRelationString(String relationString) {
		if (relationString == null || !relationString.startsWith(TaskRelation.PREFIX)) {
			return null;
		}
		String[] parts = relationString.substring(TaskRelation.PREFIX.length()).split(
				String.valueOf(TaskRelation.SEPARATOR), 3);
		if (parts.length < 3 || parts[1].isEmpty() || parts[2].isEmpty()) {
			return null;
		}
		TaskRelationKind kind;
		try {
			kind = TaskRelationKind.valueOf(parts[0]);
		} catch (IllegalArgumentException e) {
			return null;
		}
		return new TaskRelation(kind, parts[1], parts[2]);
	}
}
