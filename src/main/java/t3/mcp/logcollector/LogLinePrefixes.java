package t3.mcp.logcollector;

import java.util.Map;
import t3.eldanex.gui.chatGPT.client.AiTrafficFormat;

/**
 * Helpers for the upper-case label that starts a log line and the text that follows it, such as
 * recognising AI Helper traffic.
 */
final class LogLinePrefixes {

	// Body prefixes mapped to the prefix that replaces them.
	private static final String LABEL_SEPARATOR = ": ";
	/**
	 * Map.of has no fixed order, so findFirst relies on at most one key matching. These two keys
	 * differ in their first character.
	 */
	private static final Map<String, String> PREFIX_REPLACEMENTS = Map.of(
			"request.messages" + LABEL_SEPARATOR, "request.parameters" + LABEL_SEPARATOR,
			"Response.aiMessage" + LABEL_SEPARATOR, "Response.metadata" + LABEL_SEPARATOR
	);

	/** Whether the text after the line's leading label is AI Helper traffic. */
	static boolean isAiHelperTraffic(String line) {
		String body = labelledBody(line);
		// Either the literal marker or any AiTrafficFormat label counts.
		return body != null && (body.startsWith("[AI Helper traffic] ")
				|| AiTrafficFormat.ALL_LABELS.stream().anyMatch(body::startsWith));
	}

	/**
	 * Returns the replacement for the prefix the text after the leading label starts with, or
	 * {@code null} when no replacement applies.
	 */
	static String rewritePrefix(String line) {
		String body = labelledBody(line);
		if (body == null) return null;
		return PREFIX_REPLACEMENTS.entrySet().stream()
				.filter(entry -> body.startsWith(entry.getKey()))
				.map(Map.Entry::getValue)
				.findFirst()
				.orElse(null);
	}

	/** Whether the text after the line's leading label starts with {@code prefix}. */
	static boolean startsWithAfterLabel(String line, String prefix) {
		String body = labelledBody(line);
		return body != null && body.startsWith(prefix);
	}

	/** Strips the leading {@code yyyy-MM-ddTHH:mm:ss+HHMM} token from a line. */
	static String stripTimestamp(String line) {
		// A line of 24 characters or fewer is returned unchanged.
		return line.length() > LogLineScanner.timestampLength
				? line.substring(LogLineScanner.timestampLength) : line;
	}

	/** The text after the first {@code ": "} when it is preceded by an all-uppercase label. */
	private static String labelledBody(String line) {
		int colon = line.indexOf(LABEL_SEPARATOR);
		// A missing ": ", or one at index 0, gives null. The label must be A-Z only, so a line
		// starting with a digit never has a body.
		if (colon <= 0 || !isUpperCaseLabel(line, colon)) return null;
		return line.substring(colon + LABEL_SEPARATOR.length());
	}

	private static boolean isUpperCaseLabel(String text, int length) {
		for (int i = 0; i < length; i++) {
			char character = text.charAt(i);
			if (character < 'A' || character > 'Z') return false;
		}
		return true;
	}

	private LogLinePrefixes() {
	}
}
