/*
 * Describes one work item field for the task editor: its label, reference name, attribute type,
 * default value, initial options and whether it is shown. Instances are immutable once built: the
 * two shorter constructors pass their arguments on to the full one, which settles the option flag
 * and the option list. Callers read the derived attribute type from getAttributeType, and equals
 * and hashCode cover every field, so instances can serve as map values or keys.
 */
package com.selvovo.internal.microsoft.tfs.core.client.configuration;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;

public class WorkItemField implements Serializable {
	private static final long serialVersionUID = -7299312841888871293L;

	private final String label;
	private final String refName;
	private final String defaultValue;
	private final String attributeType;
	/**
	 * Never null after construction: a null argument becomes an empty list, otherwise the caller's
	 * list is kept as given.
	 */
	private final List<String> initialOptions;
	private final boolean visible;
	/**
	 * True when the caller asked for options or supplied at least one initial option; it overrides
	 * the stored attribute type.
	 */
	private final boolean hasOptions;

	/**
	 * Builds a field with no default value and no initial options.
	 */
	public WorkItemField(String label, String refName, String attributeType, boolean hasOptions, boolean visible) {
		this(label, refName, attributeType, hasOptions, visible, null);
	}

	public WorkItemField(String label, String refName, String attributeType, boolean hasOptions, boolean visible,
			String defaultValue) {
		// The full constructor takes visible before defaultValue and hasOptions last, so the
		// arguments are reordered here, with no initial options.
		this(label, refName, attributeType, visible, defaultValue, null, hasOptions);
	}

	public WorkItemField(String label, String refName, String attributeType, boolean visible, String defaultValue,
			List<String> initialOptions, boolean hasOptions) {
		super();
		this.label = label;
		this.refName = refName;
		this.attributeType = attributeType;
		// For example, hasOptions false with initial options ["A", "B"] still sets the flag to
		// true, while an empty or null list keeps the caller's value.
		this.hasOptions = hasOptions || (initialOptions != null && initialOptions.size() > 0);
		this.visible = visible;
		this.defaultValue = defaultValue;
		if (initialOptions == null) {
			this.initialOptions = Collections.emptyList();
		} else {
			this.initialOptions = initialOptions;
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public String getLabel() {
		return label;
	}

	public String getRefName() {
		return refName;
	}

	/**
	 * Returns single-select whenever options exist, whatever type was passed in; otherwise it
	 * returns the stored type unchanged, which may be null.
	 */
	public String getAttributeType() {
		if (hasOptions) {
			return TaskAttribute.TYPE_SINGLE_SELECT;
		}
		return attributeType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public List<String> getInitialOptions() {
		return initialOptions;
	}

	/**
	 * Mixes all seven fields with the usual prime 31, mapping the booleans to 1231 or 1237 as
	 * Boolean.hashCode does.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((attributeType == null) ? 0 : attributeType.hashCode());
		result = prime * result + ((defaultValue == null) ? 0 : defaultValue.hashCode());
		result = prime * result + (hasOptions ? 1231 : 1237);
		result = prime * result + ((initialOptions == null) ? 0 : initialOptions.hashCode());
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		result = prime * result + ((refName == null) ? 0 : refName.hashCode());
		result = prime * result + (visible ? 1231 : 1237);
		return result;
	}

	/**
	 * Compares the same seven fields as hashCode, with null-safe checks, so equal objects always
	 * hash alike; instanceof lets subclasses compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof WorkItemField))
			return false;
		WorkItemField other = (WorkItemField) obj;
		if (attributeType == null) {
			if (other.attributeType != null)
				return false;
		} else if (!attributeType.equals(other.attributeType))
			return false;
		if (defaultValue == null) {
			if (other.defaultValue != null)
				return false;
		} else if (!defaultValue.equals(other.defaultValue))
			return false;
		if (hasOptions != other.hasOptions)
			return false;
		if (initialOptions == null) {
			if (other.initialOptions != null)
				return false;
		} else if (!initialOptions.equals(other.initialOptions))
			return false;
		if (label == null) {
			if (other.label != null)
				return false;
		} else if (!label.equals(other.label))
			return false;
		if (refName == null) {
			if (other.refName != null)
				return false;
		} else if (!refName.equals(other.refName))
			return false;
		if (visible != other.visible)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("WorkItemField [label=");
		builder.append(label);
		builder.append(", refName=");
		builder.append(refName);
		builder.append(", attributeType=");
		builder.append(attributeType);
		builder.append(", visible=");
		builder.append(visible);
		builder.append(", hasOptions=");
		builder.append(hasOptions);
		builder.append(", defaultValue=");
		builder.append(defaultValue);
		builder.append(", initialOptions=");
		builder.append(initialOptions);
		builder.append("]");
		return builder.toString();
	}

}
