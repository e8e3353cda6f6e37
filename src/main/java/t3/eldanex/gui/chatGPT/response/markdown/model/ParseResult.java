package t3.eldanex.gui.chatGPT.response.markdown.model;

/**
 * What an inline parser found at a position: a styled node and where parsing goes on, or no
 * match (and the unchanged position).
 */
public record ParseResult(InlineNode node, int nextPosition) {

	/**
	 * The null node is what marks the result as unmatched.
	 */
	public static ParseResult noMatch(int position) {
		return new ParseResult(null, position);
	}

	public static ParseResult matched(InlineNode node, int nextPosition) {
		return new ParseResult(node, nextPosition);
	}

	/**
	 * When this is false, nextPosition is still the position where parsing started.
	 */
	public boolean isMatched() {
		return node != null;
	}
}
