package com.selvovo.commons.tasks.core.util;

import org.eclipse.mylyn.wikitext.core.parser.markup.MarkupLanguage;

/**
 * The type of a text body, e.g. of a comment: a MIME type and, for wiki or other markup, the markup
 * language that parses it. Immutable.
 */
public class MediaType {

	public static final MediaType TEXT_HTML = new MediaType("text/html", null); //$NON-NLS-1$

	private final String mimeType;

	private final MarkupLanguage markupLanguage;

	MediaType(String mimeType, MarkupLanguage markupLanguage) {
		this.mimeType = mimeType;
		this.markupLanguage = markupLanguage;
	}

	/**
	 * @return the MIME type, e.g. {@code text/html}
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * @return the markup language that parses bodies of this type, or null if the MIME type says
	 *         all
	 */
	public MarkupLanguage getMarkupLanguage() {
		return markupLanguage;
	}

	@Override
	public int hashCode() {
		return mimeType.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MediaType && mimeType.equals(((MediaType) obj).mimeType);
	}

	@Override
	public String toString() {
		return mimeType;
	}
}
