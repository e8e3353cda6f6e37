package t3.utils.document;

/**
 * Matches a search term against the text rendering of a node. The result depends on the caller:
 * a Boolean for a plain contains test, a list of occurrences for a search.
 */
@FunctionalInterface
public interface TextMatcher {
	/**
	 * The term comes first, then the rendered text. Callers cast the result to what they expect.
	 */
	Object apply(String term, String text);
}
