package com.selvovo.client.associations.core;

/**
 * A {@link TaskRelation} of a kind the connector defines itself, e.g. a link role of the
 * repository.
 */
public class CustomTaskRelation {

	private final TaskRelation taskRelation;

	private final String customKind;

	/**
	 * @param taskRelation
	 *            the relation
	 * @param customKind
	 *            the connector's id of the kind of relation
	 */
	public CustomTaskRelation(TaskRelation taskRelation, String customKind) {
		this.taskRelation = taskRelation;
		this.customKind = customKind;
	}

	public TaskRelation getTaskRelation() {
		return taskRelation;
	}

	public String getCustomKind() {
		return customKind;
	}
}
