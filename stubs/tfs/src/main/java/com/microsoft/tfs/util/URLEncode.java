/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** URL encoding of path segments (blanks as %20). */
public class URLEncode {

	public static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
