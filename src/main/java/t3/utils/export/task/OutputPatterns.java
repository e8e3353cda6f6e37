/*
 * Builds regular expressions for matching lines of tool output, such as failure messages, help
 * hints and progress lines. The larger patterns are composed from smaller ones through string
 * concatenation and named groups. Size strings with a unit suffix are converted to byte counts.
 */
package t3.utils.export.task;

import java.util.regex.Pattern;

public class OutputPatterns {

	public static final Pattern numberPattern = Pattern.compile("[0-9]+");
	/**
	 * Concatenating a Pattern uses its source regex, so this matches digits optionally followed by
	 * a dot and more digits.
	 */
	public static final Pattern decimalPattern = Pattern.compile(numberPattern + "([.][0-9]+)?");
	public static final Pattern datetimePattern = Pattern.compile("(?<datetime>.*?)");
	/**
	 * Reluctantly matches characters other than slash, dot, space, double quote and dollar, and
	 * captures them as group "db".
	 */
	public static final Pattern dbNamePattern = namedGroup(Pattern.compile("[^/\\. \"$]+?"), "db");
	public static final Pattern collectionPattern = namedGroup(Pattern.compile("[^$]+?"), "collection");
	/**
	 * Because the database part excludes dots, the first dot separates database from collection,
	 * and the collection part may itself contain dots.
	 */
	public static final Pattern namespacePattern = Pattern.compile(dbNamePattern + "[.]" + collectionPattern);
	public static final Pattern documentsCountPattern = Pattern.compile(namedGroup(numberPattern, "numOfDocs") + "\\s+documents?");
	public static final Pattern failuresCountPattern = Pattern.compile(namedGroup(numberPattern, "numOfFailures") + "\\s+failures?");
	public static final Pattern progressBarPattern = namedGroup(Pattern.compile("\\[#*[.]*\\]"), "progressBar");
	public static final Pattern sizeUnitPattern = Pattern.compile("[KMGT]?[B]");
	public static final Pattern errorCodePattern = namedGroup(Pattern.compile("E[0-9]+"), "errorCode");
	
	/**
	 * Each group name may appear only once in a final pattern; a repeated name makes
	 * Pattern.compile throw.
	 */
	public static final Pattern namedGroup(Pattern subPattern, String name) {
		return Pattern.compile("(?<" + name + ">" + subPattern + ")");
	}

	public static final Pattern failedMessagePattern = Pattern.compile("^\\s*" + OutputPatterns.datetimePattern + "\\s*"
			+ "(?<message>Failed:\\s*(?<error>.*?))" + "\\s*$");
	public static final Pattern helpMessagePattern = Pattern.compile(
			"^\\s*" + OutputPatterns.datetimePattern + "\\s*" + "(?<message>try\\s'[a-zA-Z]+\\s--help'\\sfor\\smore\\sinformation)" + "\\s*$");
	public static final Pattern progressLinePattern = Pattern.compile("^\\s*" + datetimePattern + "\\s*" + collectionPattern + "\\s*" + numberPattern + sizeUnitPattern + "\\s*$");
	
	/**
	 * Only the first letter counts, case-insensitively, and powers of 1024 are used. For example,
	 * "MB" gives 1,048,576, while an empty or unrecognised unit gives 1.
	 */
	public static final long unitMultiplier(String unit) {
		unit = unit.toLowerCase();
		if (unit.startsWith("k")) {
			return 1024L;
		}
		if (unit.startsWith("m")) {
			return 1024L * 1024L;
		}
		if (unit.startsWith("g")) {
			return 1024L * 1024L * 1024L;
		}
		if (unit.startsWith("t")) {
			return 1024L * 1024L * 1024L * 1024L;
		}
		return 1L;
	}
	
	public static final long parseSize(String sizeStr, String unit) {
		// The scaled value is truncated toward zero: ("1.5", "KB") gives 1536 and ("0.3", "B")
		// gives 0.
		return (long) (Double.parseDouble(sizeStr) * unitMultiplier(unit));
	}	
}
