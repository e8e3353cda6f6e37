package t3.utils.search;

import java.text.Normalizer;

/**
 * Brings search texts into one form: accents removed, white space collapsed and trimmed.
 */
public class SearchNormalizer {

	public String normalize(String text) {
		if (text == null) {
			return "";
		}
		// NFD splits "é" into "e" and a combining mark, which \p{M} removes.
		String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return decomposed.replaceAll("\\s+", " ").trim();
	}
}
