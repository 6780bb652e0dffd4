/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.form;

import com.selvovo.stubs.tfs.server.TfsServer;

/** The form layout of a work item type. */
public class WIFormDescription extends WIFormElement {

	public WIFormDescription(TfsServer.FormNode root) {
		super(root);
	}
}
