/*
 * Stand-in of Mylyn's provisional CommonImages (org.eclipse.mylyn.internal.provisional.commons.ui):
 * the images the connectors name (blank placeholders) and a shared image cache.
 */
package org.eclipse.mylyn.internal.provisional.commons.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Common images, created once per descriptor.
 */
public final class CommonImages {

	public static final ImageDescriptor PERSON = create("person.png"); //$NON-NLS-1$

	private static final Map<ImageDescriptor, Image> images = new HashMap<ImageDescriptor, Image>();

	private CommonImages() {
	}

	/**
	 * Returns a descriptor of an image file in the stand-in's icons folder.
	 */
	public static ImageDescriptor create(String fileName) {
		return ImageDescriptor.createFromURL(CommonImages.class.getResource("/icons/" + fileName)); //$NON-NLS-1$
	}

	/**
	 * Returns the cached image of the descriptor, creating it on first use; null for a null descriptor.
	 */
	public static synchronized Image getImage(ImageDescriptor descriptor) {
		if (descriptor == null) {
			return null;
		}
		Image image = images.get(descriptor);
		if (image == null || image.isDisposed()) {
			image = descriptor.createImage(true);
			images.put(descriptor, image);
		}
		return image;
	}

}
