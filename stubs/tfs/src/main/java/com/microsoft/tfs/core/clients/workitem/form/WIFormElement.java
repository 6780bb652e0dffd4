/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.selvovo.stubs.tfs.server.TfsServer;

/** An element of a work item form layout, with its XML attributes and child elements. */
public class WIFormElement {

	private final Map<String, String> attributes = new HashMap<>();

	private final WIFormElement[] children;

	protected WIFormElement(TfsServer.FormNode node) {
		if (node.field != null) {
			attributes.put("FieldName", node.field); //$NON-NLS-1$
		}
		List<TfsServer.FormNode> nodes = node.children;
		children = new WIFormElement[nodes.size()];
		for (int i = 0; i < children.length; i++) {
			children[i] = create(nodes.get(i));
		}
	}

	private static WIFormElement create(TfsServer.FormNode node) {
		switch (node.kind) {
		case "Group": //$NON-NLS-1$
			return new WIFormGroup(node);
		case "Column": //$NON-NLS-1$
			return new WIFormColumn(node);
		case "Control": //$NON-NLS-1$
			return new WIFormControl(node);
		default:
			return new WIFormElement(node);
		}
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public WIFormElement[] getChildElements() {
		return children.clone();
	}
}
