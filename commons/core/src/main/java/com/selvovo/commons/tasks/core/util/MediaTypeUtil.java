package com.selvovo.commons.tasks.core.util;

import org.eclipse.mylyn.wikitext.core.parser.markup.MarkupLanguage;

/**
 * Helpers for {@link MediaType}.
 */
public class MediaTypeUtil {

	private MediaTypeUtil() {
	}

	/**
	 * Returns the media type of text written in the markup language. Its MIME type names the
	 * language, e.g. {@code text/x-markup; language="Textile"}.
	 * 
	 * @param markupLanguage
	 *            the markup language
	 * @return the media type carrying the language
	 */
	public static MediaType forMarkupLanguage(MarkupLanguage markupLanguage) {
		return new MediaType("text/x-markup; language=\"" + markupLanguage.getName() + "\"", markupLanguage); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
