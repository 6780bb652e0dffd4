package com.selvovo.client.associations.core;

/**
 * The kind of a {@link TaskRelation}. The constant names are stored in task data and relation
 * strings, so they must not change.
 */
public enum TaskRelationKind {

	/** A plain link to another task or a web resource. */
	LINK,

	/** The task depends on the other one. */
	DEPENDENCY,

	/** The other item is a requirement the task implements. */
	REQUIREMENT,

	/** The other task stands for this one in another repository. */
	PROXY;

}
