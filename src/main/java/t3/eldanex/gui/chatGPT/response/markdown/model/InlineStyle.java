package t3.eldanex.gui.chatGPT.response.markdown.model;

/**
 * How a part of a line is shown.
 */
public enum InlineStyle {
	/**
	 * A plain part gets no style range on a normal line.
	 */
	PLAIN,
	BOLD,
	ITALIC,
	INLINE_CODE
}
