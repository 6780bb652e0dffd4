/*
 * Groups the field definitions of one work item type under that type's name. It holds two maps
 * from string keys to WorkItemField: the full field set and a separate initial set. It does no
 * lookups of its own, and its equality, hash and text form are built from the two maps and the
 * name.
 */
package com.selvovo.internal.microsoft.tfs.core.client.configuration;

import java.io.Serializable;
import java.util.Map;

public class WorkItemTypeConfiguration implements Serializable {
	private static final long serialVersionUID = 7540245078325313430L;

	/**
	 * Field definitions for this type keyed by string; the key rule is set by whoever builds the
	 * map.
	 */
	private final Map<String, WorkItemField> workItemFields;
	/**
	 * A second map of the same shape, kept apart from the full set and compared separately in
	 * equals.
	 */
	private final Map<String, WorkItemField> initialWorkItemFields;
	private final String workItemType;

	/**
	 * The maps are stored as given without copying, so later changes by the caller show through
	 * the getters, equals and hashCode.
	 */
	public WorkItemTypeConfiguration(Map<String, WorkItemField> workItemFields,
			Map<String, WorkItemField> initialWorkItemFields, String workItemType) {
		super();
		this.workItemFields = workItemFields;
		this.initialWorkItemFields = initialWorkItemFields;
		this.workItemType = workItemType;
	}

	public String getWorkItemType() {
		return workItemType;
	}

	public Map<String, WorkItemField> getWorkItemFields() {
		return workItemFields;
	}

	public Map<String, WorkItemField> getInitialWorkItemFields() {
		return initialWorkItemFields;
	}

	/**
	 * Recomputed on each call from the maps' current contents, so a map changed while the object
	 * sits in a hash set leaves it in the wrong bucket.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((initialWorkItemFields == null) ? 0 : initialWorkItemFields.hashCode());
		result = prime * result + ((workItemFields == null) ? 0 : workItemFields.hashCode());
		result = prime * result + ((workItemType == null) ? 0 : workItemType.hashCode());
		return result;
	}

	/**
	 * Map equality compares entries by key and by WorkItemField.equals, so two configurations
	 * built separately from equal fields are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof WorkItemTypeConfiguration))
			return false;
		WorkItemTypeConfiguration other = (WorkItemTypeConfiguration) obj;
		if (initialWorkItemFields == null) {
			if (other.initialWorkItemFields != null)
				return false;
		} else if (!initialWorkItemFields.equals(other.initialWorkItemFields))
			return false;
		if (workItemFields == null) {
			if (other.workItemFields != null)
				return false;
		} else if (!workItemFields.equals(other.workItemFields))
			return false;
		if (workItemType == null) {
			if (other.workItemType != null)
				return false;
		} else if (!workItemType.equals(other.workItemType))
			return false;
		return true;
	}

	/**
	 * Each map is printed through its own toString, which in turn prints every WorkItemField
	 * entry.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("WorkItemTypeConfiguration [workItemFields=");
		builder.append(workItemFields);
		builder.append(", workItemType=");
		builder.append(workItemType);
		builder.append(", initialWorkItemFields=");
		builder.append(initialWorkItemFields);
		builder.append("]");
		return builder.toString();
	}

}
