/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.query;

import java.util.List;

import com.microsoft.tfs.core.clients.workitem.fields.FieldDefinition;

/** The columns a query selects. */
public class DisplayFieldList {

	private final List<FieldDefinition> fields;

	public DisplayFieldList(List<FieldDefinition> fields) {
		this.fields = fields;
	}

	public int getSize() {
		return fields.size();
	}

	public FieldDefinition getField(int index) {
		return fields.get(index);
	}
}
