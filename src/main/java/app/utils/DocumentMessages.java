package app.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Text helpers for the messages and labels the program shows: singular/plural nouns, counts,
 * sizes, file names and null-safe display text.
 */
public final class DocumentMessages {

	private DocumentMessages() {
	}

	// ---- nouns and counts ----

	/** The plural of an English noun: "view" → "views", "entry" → "entries", "box" → "boxes". */
	static String pluralOf(String noun) {
		// Null and empty text come back unchanged.
		if (StringUtils.isEmpty(noun)) return noun;
		String lower = noun.toLowerCase(Locale.ROOT);
		// A y after a consonant becomes ies ("entry" gives "entries"); after a vowel it takes a
		// plain s ("day" gives "days"). The case of the final letter chooses between IES and ies.
		if (lower.endsWith("y") && lower.length() > 1 && "aeiou".indexOf(lower.charAt(lower.length() - 2)) < 0)
			return noun.substring(0, noun.length() - 1) + (Character.isUpperCase(noun.charAt(noun.length() - 1)) ? "IES" : "ies");
		// Tested on the lower-case form, but only the y rule follows the case, so "BOX" gives
		// "BOXes".
		if (lower.endsWith("s") || lower.endsWith("x") || lower.endsWith("ch") || lower.endsWith("sh"))
			return noun + "es";
		return noun + "s";
	}

	/** The noun in the plural if {@code plural} is true. */
	public static String pluralize(String noun, boolean plural) {
		return plural ? pluralOf(noun) : noun;
	}

	/** The noun in the form that goes with {@code count}: singular for 1, else plural. */
	public static String pluralize(String noun, int count) {
		// Every count but 1 takes the plural, so 0 and negative counts do too: "0 elements".
		return pluralize(noun, count != 1);
	}

	/** The count and the noun in the form that goes with it: "1 element", "3 elements". */
	public static String pluralize(int count, String noun) {
		return count + " " + pluralize(noun, count);
	}

	public static String plural(String noun, boolean plural) {
		return pluralize(noun, plural);
	}

	public static String label(String noun, boolean plural) {
		return pluralize(noun, plural);
	}

	/** The noun in the singular if {@code singular} is true, else in the plural. */
	public static String inflect(String noun, boolean singular) {
		// The flag is the reverse of pluralize's: true means singular.
		return pluralize(noun, !singular);
	}

	public static String nounForm(String noun, boolean singular) {
		return inflect(noun, singular);
	}

	/** "1 item", "3 items". */
	public static String count(long count, String noun) {
		return describeCount(count, noun);
	}

	/** The noun in the form that goes with {@code count}. */
	public static String noun(String noun, long count) {
		return pluralize(noun, count != 1);
	}

	public static String suffix(String noun, long count) {
		return noun(noun, count);
	}

	/** "1 document", "3 documents". */
	public static String describeCount(long count, String noun) {
		return count + " " + pluralize(noun, count != 1);
	}

	/** "1 document", "all 3 documents". */
	public static String describeAll(long count, String noun) {
		// Only a count of exactly 1 leaves out "all"; 0 gives "all 0 documents".
		return count == 1 ? describeCount(count, noun) : "all " + describeCount(count, noun);
	}

	/** The first {@code limit} items joined by the separator. */
	public static String joinLimited(String separator, Collection<?> items, int limit) {
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (Object item : items) {
			// A limit of 0 gives empty text; a negative limit never equals n, so then every item
			// is joined.
			if (n == limit) break;
			if (n++ > 0) sb.append(separator);
			sb.append(item);
		}
		return sb.toString();
	}

	// ---- sizes ----

	/** A byte count for people: "512 bytes", "1.5 KB", "2.3 GB". */
	public static String formatSize(long bytes) {
		// Under 1024 the exact count is shown, singular only for 1; negative counts also end up
		// here.
		if (bytes < 1024) return bytes + (bytes == 1 ? " byte" : " bytes");
		String[] units = { "KB", "MB", "GB", "TB", "PB", "EB" };
		double value = bytes;
		int unit = -1;
		// Units step by 1024. The loop runs at least once because bytes is at least 1024 here, so
		// unit is never left at -1. 1536 gives 1.5 KB and 1048576 gives 1.0 MB.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// Locale.ROOT keeps the decimal point a dot in every user locale.
		return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
	}

	public static String formatBytes(Number bytes) {
		// A null Number throws NullPointerException.
		return formatSize(bytes.longValue());
	}

	public static String formatByteCount(long bytes) {
		return formatSize(bytes);
	}

	// ---- display text ----

	/** The text of a value; null gives an empty text. */
	public static String toText(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * Null gives empty text; any other text comes back as it is.
	 */
	public static String format(String text) {
		return StringUtils.defaultString(text);
	}

	/** The text trimmed; null gives an empty text. */
	public static String normalize(String text) {
		return text == null ? "" : text.trim();
	}

	/** A name as written in code, without white space and enclosing quotes. */
	public static String normalizeName(String name) {
		if (name == null) return null;
		String result = name.trim();
		// One pair of quotes is removed, and only when the same kind opens and closes: `a` gives
		// a, while 'a stays as it is.
		if (result.length() >= 2 && (result.charAt(0) == '"' || result.charAt(0) == '\'' || result.charAt(0) == '`')
				&& result.charAt(result.length() - 1) == result.charAt(0))
			result = result.substring(1, result.length() - 1);
		return result;
	}

	/** A key written in camel case as a label: "numDimensions" → "Num dimensions". */
	public static String getLabel(String key) {
		// Null gives empty text, and empty text stays empty.
		if (StringUtils.isEmpty(key)) return StringUtils.defaultString(key);
		String[] words = StringUtils.splitByCharacterTypeCamelCase(key);
		StringBuilder sb = new StringBuilder();
		for (String word : words) {
			// splitByCharacterTypeCamelCase makes separators words of their own; blanks and "_"
			// are dropped, so "max_value" gives "Max value".
			if (word.isBlank() || word.equals("_")) continue;
			if (sb.length() > 0) sb.append(' ');
			// Only the first word is capitalised; later words are lower-cased unless all upper
			// case, so "userID" gives "User ID".
			sb.append(sb.length() == 0 ? StringUtils.capitalize(word) : (StringUtils.isAllUpperCase(word) ? word : word.toLowerCase(Locale.ROOT)));
		}
		return sb.toString();
	}

	public static String abbreviate(String text, int maxLength) {
		return truncate(text, maxLength);
	}

	public static String stripQuotes(String text) {
		return normalizeName(text);
	}

	/** The text cut to {@code maxLength} characters, ending in "..." when cut. */
	public static String truncate(String text, int maxLength) {
		// StringUtils.abbreviate throws IllegalArgumentException for a maxLength under 4; null
		// text gives null, and text that fits is returned unchanged.
		return StringUtils.abbreviate(text, maxLength);
	}

	/** Replaces each of the given characters at the end of the text with {@code replacement}. */
	public static String replaceTrailingChars(String text, String replacement, List<Character> chars) {
		int end = text.length();
		while (end > 0 && chars.contains(text.charAt(end - 1))) end--;
		return text.substring(0, end) + replacement.repeat(text.length() - end);
	}

	/** The start offsets of every occurrence of {@code term} in {@code text}. */
	public static List<Integer> findOccurrences(String text, String term) {
		List<Integer> result = new ArrayList<>();
		if (StringUtils.isEmpty(term) || text == null) return result;
		// The search resumes after each match, so matches never overlap: "aa" in "aaaa" is found
		// at 0 and 2.
		for (int i = text.indexOf(term); i >= 0; i = text.indexOf(term, i + term.length())) result.add(i);
		return result;
	}

	/** The value as sent in telemetry: enum constants by name, null as "unknown". */
	public static String toTelemetryValue(Object value) {
		if (value == null) return "unknown";
		// name(), not toString(), so an enum that overrides toString still sends its constant
		// name.
		if (value instanceof Enum<?> e) return e.name();
		return value.toString();
	}

	/** True for null and for an empty text, collection or map. */
	public static boolean isNullOrEmpty(Object value) {
		if (value == null) return true;
		if (value instanceof CharSequence s) return s.length() == 0;
		if (value instanceof Collection<?> c) return c.isEmpty();
		if (value instanceof Map<?, ?> m) return m.isEmpty();
		// Arrays and every other value count as non-empty, even an empty array.
		return false;
	}

	/** Reads a value only for its side effects and drops it. */
	public static void consume(Object value) {
	}

	// ---- files ----

	/** The last element of a path: "/tmp/q.js" → "q.js". */
	public static String getFileName(String path) {
		// FilenameUtils.getName takes both / and \ as separators.
		return path == null ? null : FilenameUtils.getName(path);
	}

	/** A file name without its extension: "q.js" → "q". */
	public static String toBaseName(String fileName) {
		// Only the last extension is removed: "a.tar.gz" gives "a.tar".
		return fileName == null ? null : FilenameUtils.getBaseName(fileName);
	}

	/** The whole file as UTF-8 text. */
	public static String readFile(Path path) throws IOException {
		// Files.readString reads UTF-8 and throws MalformedInputException on bytes that are not
		// valid UTF-8.
		return Files.readString(path);
	}

	public static String readFile(String path) throws IOException {
		return readFile(Paths.get(path));
	}
}
