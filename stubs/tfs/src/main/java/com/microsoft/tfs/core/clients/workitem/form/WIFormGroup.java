/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.form;

import java.util.ArrayList;
import java.util.List;

import com.selvovo.stubs.tfs.server.TfsServer;

/** A group of a form, laid out in columns. */
public class WIFormGroup extends WIFormElement {

	WIFormGroup(TfsServer.FormNode node) {
		super(node);
	}

	public WIFormColumn[] getColumnChildren() {
		List<WIFormColumn> columns = new ArrayList<>();
		for (WIFormElement child : getChildElements()) {
			if (child instanceof WIFormColumn) {
				columns.add((WIFormColumn) child);
			}
		}
		return columns.toArray(new WIFormColumn[0]);
	}
}
