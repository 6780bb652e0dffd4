/*
 * Holds the add-image action's image in its enabled and disabled looks, each loaded once from
 * /icons/ on the class path.
 */
package com.selvovo.org.eclipse.epf.richtext;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Images of the rich text editor's actions.
 */
public final class RichTextImages {

	public static final ImageDescriptor IMG_DESC_ADD_IMAGE = create("add-image.png"); //$NON-NLS-1$

	public static final ImageDescriptor DISABLED_IMG_DESC_ADD_IMAGE = create("add-image-disabled.png"); //$NON-NLS-1$

	private RichTextImages() {
	}

	/**
	 * The leading slash makes the file resolve from the class path root.
	 */
	private static ImageDescriptor create(String fileName) {
		return ImageDescriptor.createFromURL(RichTextImages.class.getResource("/icons/" + fileName)); //$NON-NLS-1$
	}

}
