package t3.eldanex.gui.chatGPT.response.markdown.model;

/**
 * A part of a line, its offset in the line's display text (markers removed), and its style.
 */
public record InlineNode(String text, int offset, InlineStyle style) {

	/**
	 * The offset counts in display text, with the markers already removed.
	 */
	public static InlineNode of(String text, int offset, InlineStyle style) {
		return new InlineNode(text, offset, style);
	}

	public String getText() {
		return text;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * The part covers offset up to offset plus this length in the line's display text.
	 */
	public int getLength() {
		return text.length();
	}

	public InlineStyle getStyle() {
		return style;
	}
}
