package com.selvovo.internal.ibm.rtc.sdk.ui;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Images of the RTC connector UI, read from the plug-in's <code>icons</code> folder.
 */
public final class RtcSdkImages {

	/**
	 * Banner of the RTC wizard pages.
	 */
	public static final ImageDescriptor WIZARD_BANNER = create("wizban/rtc_wizban.png"); //$NON-NLS-1$

	private RtcSdkImages() {
	}

	private static ImageDescriptor create(String path) {
		return ImageDescriptor.createFromURL(RtcSdkImages.class.getResource("/icons/" + path)); //$NON-NLS-1$
	}

}
