/*
 * Stand-in of Mylyn's TasksUiImages (org.eclipse.mylyn.tasks.ui): the images the connectors name
 * (blank placeholders).
 */
package org.eclipse.mylyn.tasks.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.mylyn.internal.provisional.commons.ui.CommonImages;

/**
 * Tasks UI images.
 */
public final class TasksUiImages {

	public static final ImageDescriptor REPOSITORY_SMALL = CommonImages.create("repository.png"); //$NON-NLS-1$

	public static final ImageDescriptor BANNER_REPOSITORY = CommonImages.create("banner-repository.png"); //$NON-NLS-1$

	public static final ImageDescriptor TASK = CommonImages.create("task.png"); //$NON-NLS-1$

	private TasksUiImages() {
	}

}
