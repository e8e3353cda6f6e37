package t3.eldanex.gui.chatGPT.context;

import java.util.Optional;

/**
 * Utility for parsing @mention tokens from text editor content.
 *
 * <p><b>Mention token detection:</b></p>
 * <ul>
 *   <li>@mentions must start with '@' at token boundary (start of text or after whitespace)</li>
 *   <li>Token spans from '@' to the next whitespace or end of text</li>
 *   <li>Caret must be positioned within token bounds (including immediately after)</li>
 * </ul>
 *
 * <p><b>Example valid mentions:</b></p>
 * <ul>
 *   <li>{@code "Get orders from @recipe"} → valid mention at "@recipe"</li>
 *   <li>{@code "Table in @postgres.public"} → valid mention</li>
 *   <li>{@code "Email@domain.com"} → invalid (no whitespace before @)</li>
 * </ul>
 *
 * @see MentionPopupController
 * @see MentionToken
 */
public final class MentionParser {

	private MentionParser() {
	}

	/**
	 * Parse mention at caret position in editor text.
	 *
	 * <p>Extracts the token containing or ending at the caret position
	 * if and only if it matches @mention pattern.</p>
	 *
	 * <p><b>Detection rules:</b></p>
	 * <ol>
	 *   <li>Find token start: scan left for whitespace or token start</li>
	 *   <li>Check '@' character: must be present at token start</li>
	 *   <li>Check boundary: '@' must be at text start or after whitespace</li>
	 *   <li>Find token end: scan right for whitespace or end of text</li>
	 *   <li>Containment: caret must be within the token range</li>
	 * </ol>
	 *
	 * @param text     full editor text content
	 * @param caretPos current caret offset in text
	 * @return optional mention token if @mention detected, empty otherwise
	 */
	public static Optional<MentionToken> parseMentionAt(String text, int caretPos) {
		return findMention(new MentionSource(text, caretPos));
	}

	private static Optional<MentionToken> findMention(MentionSource source) {
		// Returns empty when the source is not usable, before any index arithmetic is done.
		if (!source.isUsable()) {
			return Optional.empty();
		}

		int tokenStart = findTokenStart(source);

		if (!isAtSign(source, tokenStart)) {
			return Optional.empty();
		}

		if (!isTokenBoundary(source, tokenStart)) {
			return Optional.empty();
		}

		TokenRange token = findTokenEnd(source, tokenStart);

		if (!token.covers(source.caret)) {
			return Optional.empty();
		}

		// The query runs from after '@' up to the caret, so text after the caret is excluded. For
		// example, "@orders" with the caret after "or" gives "or".
		String queryText = source.text.substring(tokenStart + 1, source.caret);

		// Passes the token end, so the span covers the whole typed mention.
		return Optional.of(new MentionToken(tokenStart, token.end(), queryText));
	}

	private static int findTokenStart(MentionSource source) {
		int cursor = source.caret - 1;

		// Scans left from the character before the caret, so a caret right after "@ab" still finds
		// the '@'.
		while (cursor >= 0 && !Character.isWhitespace(source.text.charAt(cursor))) {
			cursor--;
		}

		return cursor + 1;
	}

	private static boolean isAtSign(MentionSource source, int tokenStart) {
		// The bound check covers an empty token at the end of the text.
		return tokenStart < source.text.length() && source.text.charAt(tokenStart) == '@';
	}

	private static boolean isTokenBoundary(MentionSource source, int tokenStart) {
		return tokenStart == 0 || Character.isWhitespace(source.text.charAt(tokenStart - 1));
	}

	private static TokenRange findTokenEnd(MentionSource source, int tokenStart) {
		int cursor = tokenStart;

		while (cursor < source.text.length() && !Character.isWhitespace(source.text.charAt(cursor))) {
			cursor++;
		}

		return new TokenRange(tokenStart, cursor);
	}
}
