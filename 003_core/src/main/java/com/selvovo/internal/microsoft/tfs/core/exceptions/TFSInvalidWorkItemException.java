/*
 * Signals that a work item could not be saved because some of its fields hold invalid values. The
 * constructor turns the base status into a MultiStatus with one error child per invalid field.
 * Each child's message names the field, its original value and the value the attribute now
 * carries. Callers can also get the invalid fields themselves through getInvalidFields.
 */
package com.selvovo.internal.microsoft.tfs.core.exceptions;

import com.microsoft.tfs.core.clients.workitem.fields.Field;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.osgi.util.NLS;

public class TFSInvalidWorkItemException extends CoreException {

	private static final long serialVersionUID = 3949857340340444332L;

	/**
	 * Maps each invalid field to the task attribute whose value was rejected.
	 */
	private final Map<Field, TaskAttribute> invalidFields;

	public TFSInvalidWorkItemException(IStatus status, Map<Field, TaskAttribute> invalidFields) {
		super(calculateStatus(status, invalidFields));
		this.invalidFields = invalidFields;
	}

	/**
	 * Returns the map's live key set, so it reflects any later change to the map passed in.
	 */
	public Set<Field> getInvalidFields() {
		return invalidFields.keySet();
	}

	/**
	 * Copies plugin, code, message and exception from the base status; children follow the map's
	 * iteration order, and an empty map yields no children.
	 */
	private static MultiStatus calculateStatus(IStatus simpleStatus, Map<Field, TaskAttribute> invalidFields) {
		MultiStatus fullStatus = new MultiStatus(simpleStatus.getPlugin(), simpleStatus.getCode(),
				simpleStatus.getMessage(), simpleStatus.getException());
		for (Map.Entry<Field, TaskAttribute> invalidField : invalidFields.entrySet()) {
			fullStatus.add(createStatusForInvalidField(invalidField.getKey(), invalidField.getValue()));
		}
		return fullStatus;
	}

	/**
	 * Fills the template's slots in order: field name, original value, then the attribute's
	 * current value.
	 */
	private static RepositoryStatus createStatusForInvalidField(Field invalidField, TaskAttribute attribute) {
		return new RepositoryStatus(IStatus.ERROR, "com.selvovo.microsoft.tfs.core", RepositoryStatus.ERROR_REPOSITORY,
				NLS.bind(Messages.TFSInvalidWorkItemException_invalid_field_0_value_changed_from_1_to_2,
					new String[] { invalidField.getName(), getOriginalValueString(invalidField),
					getValueString(invalidField, attribute) }));
	}

	/**
	 * Returns an empty string instead of "null" when the field or its original value is missing.
	 */
	private static String getOriginalValueString(Field invalidField) {
		if (invalidField != null && invalidField.getOriginalValue() != null) {
			return invalidField.getOriginalValue().toString();
		}
		return "";
	}

	/**
	 * Returns an empty string when the attribute has no value, so the message never shows "null".
	 */
	private static String getValueString(Field invalidField, TaskAttribute attribute) {
		if (invalidField != null && attribute.getValue() != null) {
			return attribute.getValue().toString();
		}
		return "";
	}

}
