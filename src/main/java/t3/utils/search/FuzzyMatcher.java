package t3.utils.search;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Finds the entries whose text matches a query: contains it, or with fuzzy matching has its
 * characters in order. Without case matching, case is ignored.
 */
public class FuzzyMatcher<K> {

	private final boolean fuzzy;
	private final boolean matchCase;
	private final Map<K, String> entries = new LinkedHashMap<>();

	public FuzzyMatcher(boolean fuzzy, boolean matchCase) {
		this.fuzzy = fuzzy;
		this.matchCase = matchCase;
	}

	/** Entries of a key and its searchable text. */
	public void addEntries(Set<? extends Map.Entry<K, String>> texts) {
		for (Map.Entry<K, String> entry : texts) {
			// Re-adding a key replaces its text but keeps its first position.
			entries.put(entry.getKey(), entry.getValue());
		}
	}

	/** The keys whose text matches, in the order they were added. */
	public List<K> match(String query) {
		// Locale.ROOT keeps lowercasing independent of the default locale, such as the Turkish
		// dotted i.
		String q = matchCase ? query : query.toLowerCase(Locale.ROOT);
		List<K> result = new ArrayList<>();
		for (Map.Entry<K, String> entry : entries.entrySet()) {
			// A null text searches as empty; an empty query matches every entry.
			String text = entry.getValue() == null ? "" : entry.getValue();
			if (!matchCase) {
				text = text.toLowerCase(Locale.ROOT);
			}
			if (fuzzy ? inOrder(text, q) : text.contains(q)) {
				result.add(entry.getKey());
			}
		}
		return result;
	}

	private static boolean inOrder(String text, String query) {
		int at = 0;
		for (char c : query.toCharArray()) {
			at = text.indexOf(c, at);
			if (at < 0) {
				return false;
			}
			// Each query character must come after the previous match: "ac" matches "abc", "ca"
			// does not, and "aa" needs two a's.
			at++;
		}
		return true;
	}
}
