/*
 * Defines a markup language whose input is HTML. processContent strips "</br>" end tags, parses
 * the rest with HtmlParser and its cleanup rules, and feeds the events to the parser's builder.
 * createDocumentBuilder supplies the reducing builder.
 */
package com.selvovo.internal.ibm.rtc.sdk.core.markup;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;

import org.eclipse.mylyn.wikitext.core.parser.DocumentBuilder;
import org.eclipse.mylyn.wikitext.core.parser.HtmlParser;
import org.eclipse.mylyn.wikitext.core.parser.MarkupParser;
import org.eclipse.mylyn.wikitext.core.parser.markup.MarkupLanguage;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RtcHtmlMarkupLanguage extends MarkupLanguage {

	public RtcHtmlMarkupLanguage() {
		setName("RTCRichText");
	}

	@Override
	public void processContent(MarkupParser markupParser, String markupContent, boolean asDocument) {
		// strip stray </br> end tags
		markupContent = markupContent.replace("</br>", "");

		HtmlParser htmlParser = HtmlParser.instanceWithHtmlCleanupRules();
		InputSource input = new InputSource(new StringReader(markupContent));
		// Checked parser exceptions are rethrown as unchecked ones, so callers need not declare
		// them.
		try {
			htmlParser.parse(input, markupParser.getBuilder(), asDocument);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public DocumentBuilder createDocumentBuilder(Writer out) {
		return new RtcHtmlDocumentBuilder(out);
	}
}
