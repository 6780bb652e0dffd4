/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.form;

import com.selvovo.stubs.tfs.server.TfsServer;

/** A column of a form group. */
public class WIFormColumn extends WIFormElement {

	WIFormColumn(TfsServer.FormNode node) {
		super(node);
	}
}
