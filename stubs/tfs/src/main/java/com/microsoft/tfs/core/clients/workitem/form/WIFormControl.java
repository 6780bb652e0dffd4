/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.form;

import com.selvovo.stubs.tfs.server.TfsServer;

/** A control of a form, showing one field. */
public class WIFormControl extends WIFormElement {

	WIFormControl(TfsServer.FormNode node) {
		super(node);
	}

	public String getFieldName() {
		return getAttribute("FieldName"); //$NON-NLS-1$
	}
}
