/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.fields;

/** Types of work item fields. */
public enum FieldType {
	BOOLEAN, DATETIME, DOUBLE, GUID, HISTORY, HTML, INTEGER, PLAINTEXT, STRING, TREEPATH
}
