/*
 * Stand-in of Mylyn's AttributeEditorToolkit (org.eclipse.mylyn.tasks.ui.editors): only the members the
 * connectors and the stand-in's parts use.
 */
package org.eclipse.mylyn.tasks.ui.editors;

import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Shared look of attribute editors on a task editor page.
 */
public class AttributeEditorToolkit {

	private static final Color COLOR_INCOMING = new Color(255, 255, 200);

	private final FormToolkit toolkit;

	public AttributeEditorToolkit(FormToolkit toolkit) {
		this.toolkit = toolkit;
	}

	public Color getColorIncoming() {
		return COLOR_INCOMING;
	}

	/**
	 * Marks the editor's incoming changes.
	 */
	public void adapt(AbstractAttributeEditor editor) {
		editor.decorate(getColorIncoming());
	}

}
