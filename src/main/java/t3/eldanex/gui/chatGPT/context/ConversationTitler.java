/*
 * Produces a short conversation title from a prompt. It collapses whitespace in the prompt and
 * asks a text transformer for a title, reading the model from the supplier afresh on each of up to
 * two attempts. A missing model, a thrown failure or a rejected candidate moves on to the next
 * attempt. An interrupt ends the loop at once, and when no attempt succeeds the prompt's first
 * sentence, or a default, is used instead. Every returned title is cut to at most 60 characters.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.Objects;
import java.util.function.Supplier;

final class ConversationTitler {

	static final int MAX_TITLE_LENGTH = 60;
	static final int MAX_TITLE_INPUT = 10_000;
	static final String DEFAULT_TITLE = "Untitled Conversation";

	private static final String WHITESPACE_REGEX = "\\s+";

	private final TextTransformer titleClient;
	private final Supplier<String> modelSupplier;

	ConversationTitler(TextTransformer titleClient, Supplier<String> modelSupplier) {
		this.titleClient = Objects.requireNonNull(titleClient, "titleGeneratorClient");
		this.modelSupplier = Objects.requireNonNull(modelSupplier, "selectedModelSupplier");
	}

	String generateTitle(String prompt) {
		String normalizedPrompt = normalize(prompt);
		String fallback = extractTitle(normalizedPrompt);

		// A null or blank prompt skips the transformer and yields DEFAULT_TITLE.
		if (normalizedPrompt == null) {
			return truncateTitle(fallback);
		}

		for (int attempt = 0; attempt < 2; attempt++) {
			String model = normalize(modelSupplier.get());
			if (model == null) {
				continue;
			}

			try {
				String candidate = normalize(titleClient.transform(normalizedPrompt, model, MAX_TITLE_INPUT));
				if (isUsableTitle(normalizedPrompt, candidate)) {
					return truncateTitle(candidate);
				}
			} catch (InterruptedException ex) {
				// Restores the interrupt flag so callers still see it, and stops retrying.
				Thread.currentThread().interrupt();
				return truncateTitle(fallback);
			} catch (Exception ignored) {
				// Other failures fall through to the next attempt unless the thread was
				// interrupted meanwhile.
				if (Thread.currentThread().isInterrupted()) {
					return truncateTitle(fallback);
				}
			}
		}

		return truncateTitle(fallback);
	}

	private static boolean isUsableTitle(String prompt, String title) {
		if (title == null) {
			return false;
		}
		if (prompt == null) {
			return true;
		}
		if (title.equalsIgnoreCase(prompt)) {
			return false;
		}

		// Rejects a title that merely echoes the prompt: equal ignoring case, or contained in it
		// and at least 80% as long. For example, a 45-character title inside a 50-character prompt
		// (ratio 0.9) is rejected; a 20-character one (0.4) passes.
		double ratio = (double) title.length() / (double) prompt.length();
		if (ratio >= 0.80 && prompt.toLowerCase().contains(title.toLowerCase())) {
			return false;
		}

		return true;
	}

	private static String extractTitle(String prompt) {
		if (prompt == null) {
			return DEFAULT_TITLE;
		}
		String first = firstSentence(prompt);
		return first == null ? DEFAULT_TITLE : first;
	}

	/**
	 * Takes the text before the first '.', '!', '?' or newline. If that part is blank, for example
	 * when the value starts with '.', the whole normalized value is used instead.
	 */
	private static String firstSentence(String value) {
		int end = findSentenceEnd(value);
		String candidate = end < 0 ? value : value.substring(0, end);
		String normalized = normalize(candidate);

		return normalized == null ? normalize(value) : normalized;
	}

	private static int findSentenceEnd(String value) {
		for (int i = 0; i < value.length(); i++) {
			if (isSentenceEnd(value.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	private static boolean isSentenceEnd(char ch) {
		return switch (ch) {
			case '.', '!', '?', '\n' -> true;
			default -> false;
		};
	}

	private static String truncateTitle(String title) {
		if (title.length() <= MAX_TITLE_LENGTH) {
			return title;
		}
		// Keeps 57 characters plus "..." so the result is exactly 60; a 75-character title becomes
		// its first 57 characters followed by the ellipsis.
		return title.substring(0, MAX_TITLE_LENGTH - 3) + "...";
	}

	/**
	 * Null or blank input becomes null, which the callers treat as having no value; otherwise the
	 * ends are stripped and each whitespace run becomes one space.
	 */
	private static String normalize(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.strip();
		if (trimmed.isEmpty()) {
			return null;
		}
		return trimmed.replaceAll(WHITESPACE_REGEX, " ");
	}
}
