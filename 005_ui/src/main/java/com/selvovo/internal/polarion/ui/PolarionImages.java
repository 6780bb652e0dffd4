package com.selvovo.internal.polarion.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * Images of the Polarion connector UI, read from this bundle's <code>icons</code> folder.
 */
public class PolarionImages {

	public static final ImageDescriptor ICON_POLARION_16 = create("polarion16.png"); //$NON-NLS-1$

	public static final ImageDescriptor ICON_WORKRECORD = create("workrecord.png"); //$NON-NLS-1$

	public static final ImageDescriptor ICON_REVISION = create("revision.png"); //$NON-NLS-1$

	private static ImageRegistry imageRegistry;

	private static ImageDescriptor create(String name) {
		return ImageDescriptor.createFromURL(PolarionImages.class.getResource("/icons/" + name)); //$NON-NLS-1$
	}

	/**
	 * Returns the shared image for the descriptor, created on first use and disposed with the display.
	 */
	public static synchronized Image getImage(ImageDescriptor descriptor) {
		if (imageRegistry == null) {
			imageRegistry = new ImageRegistry();
		}
		String key = String.valueOf(descriptor.hashCode());
		Image image = imageRegistry.get(key);
		if (image == null) {
			imageRegistry.put(key, descriptor);
			image = imageRegistry.get(key);
		}
		return image;
	}

}
