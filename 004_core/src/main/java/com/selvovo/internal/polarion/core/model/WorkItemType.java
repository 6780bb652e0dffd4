package com.selvovo.internal.polarion.core.model;

import java.io.Serializable;

/**
 * A work item type of a Polarion project, as the repository configuration keeps it; equal when the ids are.
 */
public class WorkItemType implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String typeId;

	private final String typeName;

	public WorkItemType(String typeId, String typeName) {
		this.typeId = typeId;
		this.typeName = typeName;
	}

	public String getTypeId() {
		return typeId;
	}

	public String getTypeName() {
		return typeName;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof WorkItemType && ((WorkItemType) other).typeId.equals(typeId);
	}

	@Override
	public int hashCode() {
		return typeId.hashCode();
	}

}
