package t3.eldanex.gui.options.collation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The locales a MongoDB collation accepts, by the name shown in drop-downs ("French (Canada) -
 * fr_CA"); "simple" is the binary comparison.
 */
public final class CollationLocales {

	private static final String[] CODES = { "simple", "af", "sq", "am", "ar", "hy", "as", "az", "bn", "be", "bs", "bs_Cyrl",
			"bg", "my", "ca", "chr", "zh", "zh_Hant", "hr", "cs", "da", "nl", "dz", "en", "en_US", "en_US_POSIX", "eo", "et",
			"ee", "fo", "fil", "fi_FI", "fr", "fr_CA", "gl", "ka", "de", "de_AT", "el", "gu", "ha", "haw", "he", "hi", "hu", "is",
			"ig", "smn", "id", "ga", "it", "ja", "kl", "kn", "kk", "km", "kok", "ko", "ky", "lk", "lo", "lv", "li", "lt", "dsb",
			"lb", "mk", "ms", "ml", "mt", "mr", "mn", "ne", "se", "nb", "nn", "or", "om", "ps", "fa", "fa_AF", "pl", "pt", "pa",
			"ro", "ru", "sr", "sr_Latn", "si", "sk", "sl", "es", "sw", "sv", "ta", "te", "th", "bo", "to", "tr", "uk", "hsb",
			"ur", "ug", "vi", "wae", "cy", "yi", "yo", "zu" };

	/** Display name to locale code, in the order of the list above. */
	public static final Map<String, String> LOCALES;

	static {
		Map<String, String> locales = new LinkedHashMap<>();
		for (String code : CODES) {
			// Only "simple" has no display name. "de_AT" becomes "German (Austria) - de_AT".
			locales.put(code.equals("simple") ? "simple" : displayName(code) + " - " + code, code);
		}
		// Read-only. The LinkedHashMap keeps the order of CODES.
		LOCALES = Collections.unmodifiableMap(locales);
	}

	private CollationLocales() {
	}

	private static String displayName(String code) {
		String[] parts = code.split("_");
		// The first part is always taken as the language.
		Locale.Builder builder = new Locale.Builder().setLanguage(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			try {
				// A four-letter part is a script, as in "zh_Hant". Any other part is a region. For
				// "en_US_POSIX", "POSIX" is rejected as a region, so the name is "English (United
				// States)".
				if (parts[i].length() == 4) {
					builder.setScript(parts[i]);
				} else {
					builder.setRegion(parts[i]);
				}
			} catch (java.util.IllformedLocaleException e) {
				// not a script or region Java knows: the language alone names it
			}
		}
		// Names are in English whatever the user's locale.
		return builder.build().getDisplayName(Locale.ENGLISH);
	}
}
