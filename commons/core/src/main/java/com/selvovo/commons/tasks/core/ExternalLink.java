package com.selvovo.commons.tasks.core;

import java.net.URI;
import java.util.Objects;

/**
 * A link from a task to a resource outside any task repository: a URI and an optional label.
 * Immutable.
 */
public class ExternalLink {

	private final URI uri;

	private final String label;

	private ExternalLink(URI uri, String label) {
		this.uri = Objects.requireNonNull(uri);
		this.label = label;
	}

	/**
	 * @param uri
	 *            the target of the link
	 * @param label
	 *            the text shown for the link, may be null
	 * @return the link
	 */
	public static ExternalLink create(URI uri, String label) {
		return new ExternalLink(uri, label);
	}

	public URI getUri() {
		return uri;
	}

	/**
	 * @return the label, may be null
	 */
	public String getLabel() {
		return label;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, label);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ExternalLink)) {
			return false;
		}
		ExternalLink other = (ExternalLink) obj;
		return uri.equals(other.uri) && Objects.equals(label, other.label);
	}
}
