/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.fields;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The fields of a work item by reference name. */
public class FieldCollection implements Iterable<Field> {

	private final Map<String, Field> fields = new LinkedHashMap<>();

	public FieldCollection(Iterable<Field> fields) {
		for (Field field : fields) {
			this.fields.put(field.getReferenceName(), field);
		}
	}

	/** @throws IllegalArgumentException for a field the work item type does not have */
	public Field getField(String referenceName) {
		Field field = fields.get(referenceName);
		if (field == null) {
			throw new IllegalArgumentException("TF26000: No field " + referenceName); //$NON-NLS-1$
		}
		return field;
	}

	public boolean contains(String referenceName) {
		return fields.containsKey(referenceName);
	}

	@Override
	public Iterator<Field> iterator() {
		return fields.values().iterator();
	}
}
