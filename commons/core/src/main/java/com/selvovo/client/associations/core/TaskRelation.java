package com.selvovo.client.associations.core;

import java.util.Objects;

/**
 * A relation from a task to a task or resource in a repository, possibly of another connector:
 * its kind, the connector kind of the repository ({@code "web"} for a plain web link) and the URL
 * of the target. Immutable. {@link #toString()} is the relation string that
 * {@link TaskAssociationsUtil#getRelationFromRelationString(String)} reads back.
 */
public class TaskRelation {

	/**
	 * Starts every relation string, so that other text does not read as a relation.
	 */
	static final String PREFIX = "taskrelation:"; //$NON-NLS-1$

	/**
	 * Separates the parts of a relation string. Connector kinds contain none, and the URL comes
	 * last.
	 */
	static final char SEPARATOR = ':';

	private final TaskRelationKind kind;

	private final String repositoryKind;

	private final String url;

	public TaskRelation(TaskRelationKind kind, String repositoryKind, String url) {
		this.kind = Objects.requireNonNull(kind);
		this.repositoryKind = repositoryKind;
		this.url = url;
	}

	public TaskRelationKind getKind() {
		return kind;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public int hashCode() {
		return Objects.hash(kind, repositoryKind, url);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TaskRelation)) {
			return false;
		}
		TaskRelation other = (TaskRelation) obj;
		return kind == other.kind && Objects.equals(repositoryKind, other.repositoryKind)
				&& Objects.equals(url, other.url);
	}

	/**
	 * Returns the relation string: {@code taskrelation:KIND:repositoryKind:url}.
	 */
	@Override
	public String toString() {
		return PREFIX + kind.name() + SEPARATOR + repositoryKind + SEPARATOR + url;
	}
}
