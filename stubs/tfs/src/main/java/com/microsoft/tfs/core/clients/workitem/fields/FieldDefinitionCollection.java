/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.fields;

/** The field definitions of a work item type. */
public class FieldDefinitionCollection {

	private final FieldDefinition[] definitions;

	public FieldDefinitionCollection(FieldDefinition[] definitions) {
		this.definitions = definitions;
	}

	public FieldDefinition[] getFieldDefinitions() {
		return definitions.clone();
	}
}
