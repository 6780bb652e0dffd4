/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.fields;

import java.util.List;

/** The definition of a field in a work item type. */
public class FieldDefinition {

	private final String referenceName, name;

	private final FieldType type;

	private final List<String> allowedValues;

	public FieldDefinition(String referenceName, String name, FieldType type, List<String> allowedValues) {
		this.referenceName = referenceName;
		this.name = name;
		this.type = type;
		this.allowedValues = allowedValues;
	}

	public String getReferenceName() {
		return referenceName;
	}

	public String getName() {
		return name;
	}

	public FieldType getFieldType() {
		return type;
	}

	public AllowedValuesCollection getAllowedValues() {
		return new AllowedValuesCollection(allowedValues);
	}
}
