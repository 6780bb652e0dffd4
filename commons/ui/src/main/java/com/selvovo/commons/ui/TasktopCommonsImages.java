/*
 * Holds image descriptors for icons loaded from the /icons/ folder on the class path; each
 * constant is built once, when the class is initialized.
 */
package com.selvovo.commons.ui;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Images shared by the connectors.
 */
public final class TasktopCommonsImages {

	public static final ImageDescriptor WEB_FOLDER = create("web-folder.png"); //$NON-NLS-1$

	public static final ImageDescriptor FOLDER = create("folder.png"); //$NON-NLS-1$

	private TasktopCommonsImages() {
	}

	/**
	 * The leading slash makes getResource resolve from the class path root rather than from this
	 * package.
	 */
	private static ImageDescriptor create(String fileName) {
		return ImageDescriptor.createFromURL(TasktopCommonsImages.class.getResource("/icons/" + fileName)); //$NON-NLS-1$
	}

}
