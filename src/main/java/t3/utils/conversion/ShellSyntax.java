package t3.utils.conversion;

import java.util.Set;

/**
 * Puts back the shell syntax that the shell parser had to read as plain values: a hashtag such as
 * #today is read as the string "#today", and written JSON shows it quoted until it is restored.
 */
public final class ShellSyntax {

	private ShellSyntax() {
	}

	/**
	 * Replaces each quoted hashtag of the set, in either quote style, by the bare hashtag.
	 */
	public static String restorePlaceholders(String json, Set<String> hashtags) {
		String result = json;
		for (String hashtag : hashtags) {
			// Only an exact quoted match is replaced, in both quote styles. A longer string that
			// merely starts with the hashtag stays quoted. An empty set returns the text
			// unchanged.
			result = result.replace("\"" + hashtag + "\"", hashtag).replace("'" + hashtag + "'", hashtag);
		}
		return result;
	}
}
