/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.foundation.common.text;

public final class XMLString {

	private final String xml;

	private XMLString(String xml) {
		this.xml = xml == null ? "" : xml;
	}

	public static XMLString createFromXMLText(String xml) {
		return new XMLString(xml);
	}

	public static XMLString createFromPlainText(String plain) {
		return new XMLString(plain == null ? "" : plain.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("\n", "<br/>"));
	}

	public String getXMLText() {
		return xml;
	}

	/** Line breaks become newlines, other tags are dropped and entities decoded. */
	public String getPlainText() {
		return xml.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&nbsp;", " ").replace("&amp;", "&");
	}

	@Override
	public String toString() {
		return xml;
	}
}
