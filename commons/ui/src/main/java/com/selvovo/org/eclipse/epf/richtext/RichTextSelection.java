package com.selvovo.org.eclipse.epf.richtext;

/**
 * A selection in a rich text editor, by offsets into the edited HTML.
 */
public class RichTextSelection {

	private final int offsetStart;

	private final int offsetEnd;

	private final String text;

	public RichTextSelection(int offsetStart, int offsetEnd, String text) {
		this.offsetStart = offsetStart;
		this.offsetEnd = offsetEnd;
		this.text = text;
	}

	public int getOffsetStart() {
		return offsetStart;
	}

	public int getOffsetEnd() {
		return offsetEnd;
	}

	public String getText() {
		return text;
	}

}
