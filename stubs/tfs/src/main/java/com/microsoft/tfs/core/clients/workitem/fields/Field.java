/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.fields;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A field of a work item: its value as saved (original) and as edited. Values are Integer, Double,
 * Boolean, Date or String by field type; text set into a numeric field is converted, or marks the
 * field invalid.
 */
public class Field {

	private final FieldDefinition definition;

	private final boolean editable, required;

	private final List<String> allowedValues;

	private final Object originalValue;

	private Object value;

	private boolean typeError;

	public Field(FieldDefinition definition, boolean editable, boolean required, List<String> allowedValues,
			Object originalValue) {
		this.definition = definition;
		this.editable = editable;
		this.required = required;
		this.allowedValues = allowedValues;
		this.originalValue = originalValue;
		this.value = originalValue;
	}

	public String getName() {
		return definition.getName();
	}

	public String getReferenceName() {
		return definition.getReferenceName();
	}

	public Object getValue() {
		return value;
	}

	public Object getOriginalValue() {
		return originalValue;
	}

	public boolean isEditable() {
		return editable;
	}

	public AllowedValuesCollection getAllowedValues() {
		return new AllowedValuesCollection(allowedValues);
	}

	public void setValue(Object newValue) {
		typeError = false;
		value = null;
		if (newValue == null || newValue.toString().length() == 0) {
			return;
		}
		String text = newValue.toString().trim();
		try {
			switch (definition.getFieldType()) {
			case INTEGER:
				value = newValue instanceof Number ? ((Number) newValue).intValue() : Integer.valueOf(text);
				break;
			case DOUBLE:
				value = newValue instanceof Number ? ((Number) newValue).doubleValue() : Double.valueOf(text);
				break;
			case BOOLEAN:
				value = Boolean.valueOf(text);
				break;
			case DATETIME:
				if (!(newValue instanceof Date)) {
					throw new NumberFormatException(text);
				}
				value = newValue;
				break;
			default:
				value = newValue.toString();
			}
		} catch (NumberFormatException e) {
			value = newValue;
			typeError = true;
		}
	}

	public FieldStatus getStatus() {
		if (typeError) {
			return FieldStatus.INVALID_TYPE;
		}
		if (value == null) {
			return required ? FieldStatus.INVALID_EMPTY : FieldStatus.VALID;
		}
		return allowedValues.isEmpty() || allowedValues.contains(value.toString()) ? FieldStatus.VALID
				: FieldStatus.INVALID_LIST_VALUE;
	}

	/** Whether the value differs from the saved one. */
	public boolean isDirty() {
		return !Objects.equals(value, originalValue);
	}
}
