/*
 * Reduces rich HTML events to a small HTML subset by forwarding to a wrapped HtmlDocumentBuilder.
 * The only elements it emits are text, links, images, line breaks and bold or italic spans. Blocks
 * and headings produce no markup; they only add pending line breaks, which clearBreaks writes just
 * before the next text, link, image or entity. A stack of open blocks gives list items a "#" or
 * "*" prefix, repeated once per list depth. A stack of spans tells endSpan whether a delegate span
 * was actually opened.
 */
package com.selvovo.internal.ibm.rtc.sdk.core.markup;

import java.io.Writer;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.mylyn.wikitext.core.parser.Attributes;
import org.eclipse.mylyn.wikitext.core.parser.DocumentBuilder;
import org.eclipse.mylyn.wikitext.core.parser.Locator;
import org.eclipse.mylyn.wikitext.core.parser.builder.HtmlDocumentBuilder;
import org.eclipse.osgi.util.NLS;

public class RtcHtmlDocumentBuilder extends DocumentBuilder {
	/**
	 * find() is used, so the declaration may sit anywhere among other style declarations.
	 */
	private static final Pattern CSS_BOLD_PATTERN = Pattern
			.compile("font-weight:\\s*bold");
	private static final Pattern CSS_ITALIC_PATTERN = Pattern
			.compile("font-style:\\s*(?:italic|oblique)");

	/**
	 * An entry of the open-block stack; synthetic marks a paragraph opened by ensureBlockOpen,
	 * which closeSyntheticBlock pops when a real block begins.
	 */
	private static class BlockContext {
		BlockType type;

		boolean synthetic;

		BlockContext(BlockType type, boolean synthetic) {
			this.type = type;
			this.synthetic = synthetic;
		}
	}

	private final HtmlDocumentBuilder delegate;

	private final Stack<BlockContext> blockContext = new Stack<BlockContext>();

	private final Stack<SpanType> spanContext = new Stack<SpanType>();

	/**
	 * Line breaks owed to the delegate but not yet written; blocks, headings and lineBreak only
	 * add to this count.
	 */
	private int lineBreakCount = 0;

	/**
	 * Nesting depth of headings; only the outermost heading opens and closes the bold span.
	 */
	private int headingCount = 0;

	/*
	 * Flag to indicate if we have emitted content yet
	 */
	private boolean hasSignificantContent = false;
	
	/**
	 * Output is a fragment without a document wrapper, with entity references filtered.
	 */
	public RtcHtmlDocumentBuilder(HtmlDocumentBuilder delegate) {
		this.delegate = delegate;
		delegate.setEmitAsDocument(false);
		delegate.setFilterEntityReferences(true);
	}

	public RtcHtmlDocumentBuilder(Writer out) {
		this(new HtmlDocumentBuilder(out));
	}

	
	@Override
	public void characters(String text) {
		ensureBlockOpen();
		clearBreaks();
		hasSignificantContent = true;
		delegate.characters(text);
	}

	/**
	 * Pending breaks before any content are dropped so output never starts blank; afterwards at
	 * most two are written, so three pending breaks become two delegate line breaks.
	 */
	private void clearBreaks() {
		if (!hasSignificantContent) {
			// ignore breaks when we have not emitted content yet
			lineBreakCount = 0;
		} else if (lineBreakCount > 2) {
			lineBreakCount = 2;
		}

		while (lineBreakCount > 0) {
			delegate.lineBreak();
			--lineBreakCount;
		}
	}

	@Override
	public void setLocator(Locator locator) {
		delegate.setLocator(locator);
	}

	@Override
	public Locator getLocator() {
		return delegate.getLocator();
	}

	@Override
	public void beginDocument() {
		clearBreaks();
		delegate.beginDocument();
	}

	@Override
	public void endDocument() {
		clearBreaks();
		delegate.endDocument();
	}

	@Override
	public void entityReference(String entity) {
		clearBreaks();
		delegate.entityReference(entity);
	}

	@Override
	public void acronym(String text, String definition) {
		// Acronyms become plain text of the form "text (definition)".
		clearBreaks();
		delegate.characters(NLS.bind("{0} ({1})", text, definition));
	}

	@Override
	public void link(Attributes attributes, String hrefOrHashName, String text) {
		clearBreaks();
		delegate.link(attributes, hrefOrHashName, text);
	}

	@Override
	public void beginBlock(BlockType type, Attributes attributes) {
		beginBlock(type, attributes, false);
	}

	/**
	 * Most blocks owe two breaks, DIV and list items one. A list item nested two lists deep inside
	 * a numeric list gets prefix "## " and exactly one break, because deeper items first discard
	 * pending breaks.
	 */
	public void beginBlock(BlockType type, Attributes attributes,
			boolean synthetic) {
		closeSyntheticBlock();
		String linePrefix = null;
		int desiredLineBreaks = 2;

		switch (type) {
		case DIV: {
			desiredLineBreaks = 1;
			break;
		}
		case LIST_ITEM: {
			// The innermost enclosing list decides the marker; a list item outside any list gets
			// "*".
			linePrefix = previousListType() == BlockType.NUMERIC_LIST ? "#"
					: "*";
			/*
			 * just one line break before list items
			 */
			desiredLineBreaks = 1;
			// Counts every enclosing list of either type, while the repeated marker comes from the
			// innermost one.
			int listLevel = calculateListLevel();
			if (listLevel > 1) {
				// discard pending line breaks for sub-levels
				lineBreakCount = 0;
				for (int x = 1; x < listLevel; ++x) {
					linePrefix = linePrefix + linePrefix.charAt(0);
				}
			}
			linePrefix = linePrefix + ' ';
			break;
		}
		}

		for (int x = 0; x < desiredLineBreaks; ++x) {
			lineBreakInternal();
		}

		// Pushed before the prefix is written, so characters() sees an open block and does not
		// open a synthetic paragraph.
		blockContext.push(new BlockContext(type, synthetic));

		if (linePrefix != null) {
			characters(linePrefix);
		}
	}

	private void closeSyntheticBlock() {
		if (!blockContext.isEmpty() && blockContext.peek().synthetic) {
			endBlock();
		}
	}

	private BlockType previousListType() {
		for (int x = blockContext.size() - 1; x >= 0; --x) {
			BlockType blockType = blockContext.get(x).type;
			if (isListType(blockType)) {
				return blockType;
			}
		}
		return null;
	}

	private boolean isListType(BlockType blockType) {
		return blockType == BlockType.NUMERIC_LIST
				|| blockType == BlockType.BULLETED_LIST;
	}

	private int calculateListLevel() {
		int listLevel = 0;
		for (int x = blockContext.size() - 1; x >= 0; --x) {
			BlockType blockType = blockContext.get(x).type;
			if (isListType(blockType)) {
				++listLevel;
			}
		}
		return listLevel;
	}

	/**
	 * Each heading owes two breaks; the bold span opened here is closed by endHeading when the
	 * depth returns to zero.
	 */
	@Override
	public void beginHeading(int level, Attributes attributes) {
		++headingCount;
		lineBreakInternal();
		lineBreakInternal();
		if (headingCount == 1) {
			beginSpan(SpanType.BOLD, attributes);
		}
	}

	@Override
	public void beginSpan(SpanType type, Attributes attributes) {
		ensureBlockOpen();
		SpanType effectiveSpanType = extractSpanTypeFromCssStyles(type,
				attributes);
		// A style-derived bold or italic replaces a plain SPAN, and the style attribute is dropped
		// since its effect is now the span type.
		if (effectiveSpanType != type) {
			// if a different span type is being presented, strip style
			// attributes
			type = effectiveSpanType;
			attributes = new Attributes(attributes.getId(),
					attributes.getCssClass(), null, attributes.getLanguage());
		}
		// The effective type is pushed even when unsupported, so each endSpan pops exactly one
		// entry; unsupported types open nothing on the delegate.
		spanContext.push(type);
		type = computeSupportedSpanType(type);
		if (type != null) {
			delegate.beginSpan(type, attributes);
		}
	}

	private SpanType extractSpanTypeFromCssStyles(SpanType type,
			Attributes attributes) {
		if (type == SpanType.SPAN && attributes.getCssStyle() != null) {
			Matcher m = CSS_BOLD_PATTERN.matcher(attributes.getCssStyle());
			if (m.find()) {
				return SpanType.BOLD;
			}
			m = CSS_ITALIC_PATTERN.matcher(attributes.getCssStyle());
			if (m.find()) {
				return SpanType.ITALIC;
			}
		}
		return type;
	}

	private void ensureBlockOpen() {
		if (blockContext.isEmpty()) {
			beginBlock(BlockType.PARAGRAPH, new Attributes(), true);
		}
	}

	/**
	 * Emits nothing; the separation before the next block comes from that block's own pending
	 * breaks. Extra calls on an empty stack are ignored.
	 */
	@Override
	public void endBlock() {
		if (!blockContext.isEmpty()) {
			blockContext.pop();
		}
	}

	@Override
	public void endHeading() {
		--headingCount;
		if (0 == headingCount) {
			endSpan();
		}
	}

	@Override
	public void endSpan() {
		SpanType spanType = null;
		// An unmatched endSpan yields null, which is unsupported, so the delegate is untouched.
		if (!spanContext.isEmpty()) {
			spanType = spanContext.pop();
		}
		if (spanIsSupported(spanType)) {
			delegate.endSpan();
		}
	}

	private boolean spanIsSupported(SpanType spanType) {
		if (computeSupportedSpanType(spanType) != null) {
			return true;
		}
		return false;
	}

	/**
	 * EMPHASIS maps to ITALIC and STRONG to BOLD; every other type returns null and is dropped.
	 */
	private SpanType computeSupportedSpanType(SpanType spanType) {
		if (spanType == null) {
			return null;
		}
		switch (spanType) {
		case ITALIC:
		case EMPHASIS:
			return SpanType.ITALIC;
		case BOLD:
		case STRONG:
			return SpanType.BOLD;
		}
		return null;
	}

	@Override
	public void image(Attributes attributes, String url) {
		clearBreaks();
		delegate.image(attributes, url);
	}

	@Override
	public void imageLink(Attributes linkAttributes,
			Attributes imageAttributes, String href, String imageUrl) {
		clearBreaks();
		delegate.imageLink(linkAttributes, imageAttributes, href, imageUrl);
	}

	private void lineBreakInternal() {
		++lineBreakCount;
	}

	/**
	 * Marks content so the break survives clearBreaks, but it is only written with the next
	 * content or at endDocument.
	 */
	@Override
	public void lineBreak() {
		ensureBlockOpen();
		hasSignificantContent = true;
		lineBreakInternal();
	}

	@Override
	public void charactersUnescaped(String literal) {
		ensureBlockOpen();
		clearBreaks();
		hasSignificantContent = true;
		// The literal goes to the delegate without escaping.
		delegate.charactersUnescaped(literal);
	}
}
