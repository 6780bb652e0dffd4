/*
 * Stand-in of Mylyn's LegendElement (org.eclipse.mylyn.tasks.ui): only the members the connectors use.
 */
package org.eclipse.mylyn.tasks.ui;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * One entry of a connector's legend: a label and an overlay image.
 */
public class LegendElement {

	private final String label;

	private final ImageDescriptor overlay;

	private LegendElement(String label, ImageDescriptor overlay) {
		this.label = label;
		this.overlay = overlay;
	}

	public static LegendElement createTask(String label, ImageDescriptor overlay) {
		return new LegendElement(label, overlay);
	}

	public String getLabel() {
		return label;
	}

	public ImageDescriptor getOverlay() {
		return overlay;
	}

}
