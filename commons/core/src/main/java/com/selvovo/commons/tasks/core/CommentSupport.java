package com.selvovo.commons.tasks.core;

import com.selvovo.commons.tasks.core.util.MediaType;

/**
 * How a connector supports comments: whether they can be read and written, and the type of their
 * bodies. Immutable.
 */
public class CommentSupport {

	private final boolean enabled;

	private final MediaType mediaType;

	public CommentSupport(boolean enabled, MediaType mediaType) {
		this.enabled = enabled;
		this.mediaType = mediaType;
	}

	/**
	 * @return true if comments are supported
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return the type of comment bodies
	 */
	public MediaType getMediaType() {
		return mediaType;
	}
}
