package com.selvovo.internal.polarion.core.model;

import java.io.Serializable;

/**
 * A work item status of a Polarion project, as the repository configuration keeps it; equal when the ids are.
 */
public class WorkItemStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	private final String name;

	public WorkItemStatus(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof WorkItemStatus && ((WorkItemStatus) other).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

}
