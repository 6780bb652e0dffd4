package com.selvovo.client.associations.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;

/**
 * Writes task relations into the relations attribute, one relation string per value.
 */
public class TaskRelationsMapper {

	private final List<TaskRelation> relations = new ArrayList<TaskRelation>();

	public void addRelation(TaskRelation relation) {
		relations.add(relation);
	}

	/**
	 * Adds the relation string of each relation to the attribute's values unless it is there
	 * already. Values already in the attribute are kept.
	 * 
	 * @param attribute
	 *            the relations attribute
	 */
	public void applyTo(TaskAttribute attribute) {
		List<String> values = attribute.getValues();
		for (TaskRelation relation : relations) {
			String value = relation.toString();
			if (!values.contains(value)) {
				attribute.addValue(value);
				values = attribute.getValues();
			}
		}
	}
}
