/*
 * Sorts one mongodump output line by trying regular expressions in a fixed order and calls the
 * listener method of the first one that matches, with counts parsed as longs. The order is:
 * failure, users-and-roles done, collection done, progress, writing, and oplog done. A line that
 * matches none of them goes to onMessage with its leading time stamp removed. Blank lines produce
 * no call at all.
 */
package t3.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import t3.utils.export.task.OutputPatterns;

/**
 * Reads one log line of mongodump ("&lt;time&gt;\twriting shop.orders to dump/shop/orders.bson",
 * "[####....]  shop.orders  101/200  (50.5%)", "done dumping shop.orders (200 documents)", "Failed:
 * ...") and tells the listener what it reports.
 */
public final class OutputLineParser {

	static final Pattern WRITING = Pattern.compile("^\\s*" + OutputPatterns.datetimePattern + "\\s*writing "
			+ OutputPatterns.namespacePattern + " to (?<target>.+?)\\s*$");
	/**
	 * The parenthesised percentage at the end is optional and is not captured.
	 */
	static final Pattern PROGRESS = Pattern.compile("^\\s*" + OutputPatterns.datetimePattern + "\\s*"
			+ OutputPatterns.progressBarPattern + "\\s+" + OutputPatterns.namespacePattern
			+ "\\s+(?<done>[0-9]+)/(?<total>[0-9]+)(\\s+\\(.*\\))?\\s*$");
	static final Pattern DONE = Pattern.compile("^\\s*" + OutputPatterns.datetimePattern + "\\s*done dumping "
			+ OutputPatterns.namespacePattern + " \\(" + OutputPatterns.documentsCountPattern + "\\)\\s*$");
	static final Pattern USERS_DONE = Pattern.compile("^\\s*" + OutputPatterns.datetimePattern
			+ "\\s*done dumping users and roles for " + OutputPatterns.dbNamePattern + "(\\s+\\(.*\\))?\\s*$");
	/**
	 * Accepts both "oplog entry" and "oplog entries".
	 */
	static final Pattern OPLOG_DONE = Pattern.compile("^\\s*" + OutputPatterns.datetimePattern + "\\s*dumped "
			+ OutputPatterns.namedGroup(OutputPatterns.numberPattern, "entries") + " oplog entr(y|ies)\\s*$");
	/**
	 * Matches a first token that holds a date in digit-dash form followed by a T, plus the spaces
	 * after it.
	 */
	static final Pattern TIME_STAMP = Pattern.compile("^\\S*[0-9]{4}-[0-9]{2}-[0-9]{2}T\\S*\\s+");

	private OutputLineParser() {
	}

	public static void parse(String line, OutputLineListener listener) {
		Matcher m;
		if ((m = OutputPatterns.failedMessagePattern.matcher(line)).matches()) {
			listener.onFailed(m.group("error"));
		} else if ((m = USERS_DONE.matcher(line)).matches()) {
			listener.onUsersAndRolesDone(m.group("db"));
		} else if ((m = DONE.matcher(line)).matches()) {
			listener.onCollectionDone(m.group("db"), m.group("collection"), Long.parseLong(m.group("numOfDocs")));
		} else if ((m = PROGRESS.matcher(line)).matches()) {
			// For "101/200", this reports done as 101 and total as 200.
			listener.onCollectionProgress(m.group("db"), m.group("collection"), Long.parseLong(m.group("done")),
					Long.parseLong(m.group("total")));
		} else if ((m = WRITING.matcher(line)).matches()) {
			listener.onCollectionStart(m.group("db"), m.group("collection"), m.group("target"));
		} else if ((m = OPLOG_DONE.matcher(line)).matches()) {
			listener.onOplogDone(Long.parseLong(m.group("entries")));
		} else if (!line.isBlank()) {
			// replaceFirst removes only a leading time stamp; a line without one is passed on
			// unchanged.
			listener.onMessage(TIME_STAMP.matcher(line).replaceFirst(""));
		}
	}
}
