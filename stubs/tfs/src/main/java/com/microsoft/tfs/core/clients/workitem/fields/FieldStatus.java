/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.fields;

/** Whether a field value may be saved. */
public enum FieldStatus {
	VALID, INVALID_EMPTY, INVALID_LIST_VALUE, INVALID_TYPE
}
