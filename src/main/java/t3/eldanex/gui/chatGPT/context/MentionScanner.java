package t3.eldanex.gui.chatGPT.context;

/**
 * Removes a chosen "@" mention from the prompt text, once the mentioned item has been attached.
 */
final class MentionScanner {

	private MentionScanner() {
	}

	/**
	 * The text without the mention that starts at the token's start: the "@", the word after it,
	 * and one following space. A token that no longer points at an "@" leaves the text as it is.
	 */
	static TextRanges findMention(String text, MentionToken token) {
		int start = token.start();
		if (text == null || start < 0 || start >= text.length() || text.charAt(start) != '@') {
			return new TextRanges(text, Math.max(0, Math.min(start, text == null ? 0 : text.length())));
		}
		int end = start;
		while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
			end++;
		}
		if (end < text.length() && text.charAt(end) == ' ') {
			end++;
		}
		return new TextRanges(text.substring(0, start) + text.substring(end), start);
	}
}
