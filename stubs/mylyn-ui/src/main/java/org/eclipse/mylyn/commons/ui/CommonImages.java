/*
 * Stand-in of Mylyn's CommonImages (org.eclipse.mylyn.commons.ui): only the members the connectors use.
 */
package org.eclipse.mylyn.commons.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Common images, created once per descriptor.
 */
public final class CommonImages {

	private CommonImages() {
	}

	public static Image getImage(ImageDescriptor descriptor) {
		return org.eclipse.mylyn.internal.provisional.commons.ui.CommonImages.getImage(descriptor);
	}

}
