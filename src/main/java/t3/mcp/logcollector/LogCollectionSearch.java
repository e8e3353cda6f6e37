/*
 * Runs one search over the application logs or the crash report and gathers what the caller gets
 * back as a SearchOutcome. searchFiles walks the log files newest or oldest first and feeds each
 * scanned entry through acceptEntry. acceptEntry skips tracked blocks, filters by level, time and
 * query, drops copies already seen in earlier files, and groups the rest by a digit-masked
 * signature. searchCrashReports feeds crash blocks into a bounded deque instead. Both paths share
 * the timestamp range, the problem and file lists, the truncation flags and the deadline, so one
 * instance serves one search.
 */
package t3.mcp.logcollector;

import com.google.common.hash.Hashing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.pmw.tinylog.Logger;

/** Finds and orders lines, entries, and crash reports. */
final class LogCollectionSearch {

	static final int DEFAULT_MAX_ENTRIES = 1_000_000;

	private static final Pattern DIGITS = Pattern.compile("\\d+");
	private static final String STACK_FRAME_PREFIX = "\n\tat ";

	private final LogFileReader files;
	private final LogLineScanner entryReader;
	private final CrashDateParser crashReader;
	private final LogQuery options;
	private final boolean newestFirst;
	private final int maxDistinctHashes;
	private final Deadline timeBudget;
	private final List<String> crashFilesRead = new ArrayList<>();
	private final List<String> problems = new ArrayList<>();
	private final List<String> matchedFiles = new ArrayList<>();
	private final LogEntryGroups entryBuffer;
	/**
	 * Per-hash entry counts: the highest count any finished file reached, and the running count in
	 * the file being read. An entry counts as a copy while its count in this file does not exceed
	 * the earlier maximum.
	 */
	private final Map<Long, Integer> previousHashCounts = new HashMap<>();
	private final Map<Long, Integer> currentHashCounts = new HashMap<>();
	/**
	 * Crash entries kept for the result, in reading order, held to about options.maxEntries() + 1.
	 */
	private final Deque<TimedEntry> tailEntries = new ArrayDeque<>();
	private Instant firstTimestamp;
	private Instant lastTimestamp;
	private boolean truncated;
	private boolean droppedUntimed;
	private boolean hashLimitHit;
	private boolean timedOut;
	private String timeoutFileName;
	/**
	 * State of a block that acceptEntry is skipping, set by trackStack; pendingStackId is non-null
	 * while the block is open and is reset at the start of each log file.
	 */
	private String pendingHeader;
	private String pendingStackId;
	private Instant pendingTime;

	LogCollectionSearch(LogFileReader files, Clock clock, LogQuery options) {
		this(files, clock, options, DEFAULT_MAX_ENTRIES);
	}

	LogCollectionSearch(LogFileReader files, Clock clock, LogQuery options, int maxEntries) {
		this(files, clock, options, new EntryLimits(maxEntries, 100000),
				new Deadline(Deadline.DEFAULT_TIMEOUT));
	}

	LogCollectionSearch(LogFileReader files, Clock clock, LogQuery options, EntryLimits limits, Deadline timeBudget) {
		this.timeBudget = timeBudget;
		maxDistinctHashes = limits.maxDistinctHashes();
		this.files = files;
		entryReader = new LogLineScanner(files, clock);
		crashReader = new CrashDateParser(files, clock.getZone());
		this.options = options;
		newestFirst = options.order() == LogCollectorParams.Order.NEWEST;
		entryBuffer = new LogEntryGroups(newestFirst, limits.maxBuffered());
	}

	/** Reads the application log files. */
	SearchOutcome searchFiles() throws InterruptedException {
		var logFiles = new ArrayList<>(files.listLogFiles());
		var currentFile = logFiles.isEmpty() ? null : logFiles.get(0);
		// The size is taken before scanning so that hasShrunk can spot the current log getting
		// smaller while it is read.
		long currentSize = (currentFile == null) ? -1 : fileSize(currentFile);
		// The list starts with the current log; reversing puts the highest-numbered rotation first
		// for oldest-first reading.
		if (!newestFirst)
			Collections.reverse(logFiles);
		for (var file : logFiles) {
			// A false result stops the loop and leaves the remaining files unread.
			if (!processLogFile(file))
				break;
		}
		truncated |= entryBuffer.isOverflowed() || hasShrunk(currentFile, currentSize);
		// Asks for one group beyond the limit, the same margin the buffer keeps while reading.
		return buildResult(false, entryBuffer.topGroups(options.maxEntries() + 1));
	}

	/** Merges the last file's hashes, skips old files, and buffers matching lines. */
	private boolean processLogFile(Path file) throws InterruptedException {
		// Folds the finished file's counts into the earlier maxima before the next file starts.
		// For example, if one file held text X twice and a later one three times, the merged
		// maximum is 3, so the first three copies of X in the next file are skipped and a fourth
		// is kept.
		currentHashCounts.forEach((hash, count) -> previousHashCounts.merge(hash, count, Math::max));
		currentHashCounts.clear();
		// The check counts distinct hashes from all files read so far, and exceeding the cap stops
		// the whole search.
		if (previousHashCounts.size() > maxDistinctHashes) {
			truncated = true;
			hashLimitHit = true;
			return false;
		}
		// When enough entries are buffered, oldest-first stops the loop here, while newest-first
		// skips this file and still checks the next one.
		if (isBeyondLimit(file)) {
			truncated = true;
			return newestFirst;
		}
		// A skipped block never carries over into another file.
		pendingStackId = null;
		readIfReadable(file, path -> entryReader.scan(path, this::acceptEntry, this::isTimedOut));
		return true;
	}

	/** Returns whether the file got smaller since its size was taken. */
	private boolean hasShrunk(Path file, long sizeBeforeScan) {
		// Zero or unknown (-1) sizes are not compared, so an empty or unreadable current log is
		// never reported as shrunk.
		return file != null && sizeBeforeScan > 0 && fileSize(file) < sizeBeforeScan;
	}

	private static long fileSize(Path file) {
		try {
			return Files.size(file);
		} catch (IOException e) {
			Logger.debug("Could not read the file size: {0}", e.getClass().getSimpleName());
			return -1;
		}
	}

	/** Reads the crash report file and returns the retained crash entries. */
	SearchOutcome searchCrashReports() throws InterruptedException {
		if (files.findCrashFile().isPresent())
			readIfReadable(files.findCrashFile().get(),
					file -> crashReader.readFiltered(file, this::acceptCrashEntry, this::isTimedOut));
		var groups = new ArrayList<LogGroup>();
		// For newest-first the deque is walked in reverse reading order; each crash entry forms
		// its own group of one.
		var tail = newestFirst ? tailEntries.descendingIterator() : tailEntries.iterator();
		while (tail.hasNext()) {
			var entry = tail.next();
			groups.add(new LogGroup(1, entry.time(), entry.time(), entry.text(), entry.isTruncated()));
		}
		return buildResult(true, groups);
	}

	private SearchOutcome buildResult(boolean crash, List<LogGroup> groups) {
		// The crash file's modification time goes into both kinds of result. It is null unless
		// that file is a regular file whose time could be read.
		var modified = files.findCrashFile()
				.filter(file -> LogFileReader.stateOf(file) == FileStatus.READABLE)
				.map(this::lastModified)
				.orElse(null);
		return new SearchOutcome(crash, groups, crashFilesRead, problems, matchedFiles,
				firstTimestamp, lastTimestamp, truncated, modified,
				timedOut ? new SearchTimeout(timeBudget.getTimeout(), timeoutFileName) : null,
				droppedUntimed, hashLimitHit);
	}

	/** Reads the file if it is a regular file, recording other states as problems. */
	private void readIfReadable(Path file, LogPathReader reader) throws InterruptedException {
		// Thread.interrupted clears the flag while testing it, so the exception carries the
		// interruption instead.
		if (Thread.interrupted())
			throw new InterruptedException("The search was interrupted");
		// Once the budget is spent, remaining files are left unread without being recorded
		// anywhere.
		if (isTimedOut())
			return;
		// Missing files are skipped silently; any other non-regular state becomes a problem entry,
		// e.g. NOT_REGULAR_FILE is shown as "not regular file".
		var state = LogFileReader.stateOf(file);
		if (state == FileStatus.READABLE)
			readFile(file, reader);
		else if (state != FileStatus.MISSING)
			problems.add(file.getFileName() + " (" + state.name().toLowerCase(Locale.ROOT).replace('_', ' ') + ")");
	}

	private void readFile(Path file, LogPathReader reader) throws InterruptedException {
		// Files last modified before the since bound are skipped unread and appear in no list.
		if (isBeforeSince(file))
			return;
		var fileName = file.getFileName().toString();
		try {
			if (reader.read(file))
				matchedFiles.add(fileName);
			// Every file read without an IOException is listed here, whether or not it matched.
			crashFilesRead.add(fileName);
			// Keeps the first file during which the budget ran out, for the SearchTimeout in the
			// result.
			if (timedOut && timeoutFileName == null)
				timeoutFileName = fileName;
		} catch (IOException e) {
			problems.add(fileName + " (" + e.getClass().getSimpleName() + ")");
		}
	}

	/** Decides whether this older file can be skipped once enough lines exist. */
	private boolean isBeyondLimit(Path file) {
		// Nothing is skipped until the buffer holds more than maxEntries entries.
		if (entryBuffer.size() <= options.maxEntries())
			return false;
		if (!newestFirst)
			return true;
		var modified = lastModified(file);
		var newest = entryBuffer.firstTimestamp();
		// A file last modified more than two seconds before the buffer's first timestamp holds
		// only earlier entries, so it is skipped. It is also skipped when either time is unknown.
		return modified == null || newest == null || modified.isBefore(newest.minusSeconds(2));
	}

	/** Uses file modification time to skip files older than the requested start time. */
	private boolean isBeforeSince(Path file) {
		if (options.since() == null)
			return false;
		var modified = lastModified(file);
		// A file modified more than two seconds before since holds no entry in range; a file whose
		// time cannot be read is still read.
		return modified != null && modified.isBefore(options.since().minusSeconds(2));
	}

	private Instant lastModified(Path file) {
		try {
			return Files.getLastModifiedTime(file).toInstant();
		} catch (IOException e) {
			Logger.debug("Could not read the modification time: {0}", e.getClass().getSimpleName());
			return null;
		}
	}

	/** Records an expired time budget, marking the result as truncated. */
	private boolean isTimedOut() {
		// The flag latches, so once set the clock is not consulted again and the result stays
		// truncated.
		if (!timedOut && timeBudget.isExpired()) {
			timedOut = true;
			truncated = true;
		}
		return timedOut;
	}

	/** Returns true for entries that belong to a tracked block and must be skipped. */
	private boolean trackStack(LogEntry entry, String headBlock, String continuationPrefix) {
		// While a block is open every entry is skipped, including the one that closes it. The
		// closing entry has the same header once timestamps are stripped, a second line beginning
		// with the stored id, and a time not before the block's start.
		if (pendingStackId != null) {
			var continuesEntry = LogLinePrefixes.stripTimestamp(headBlock).equals(pendingHeader)
					&& LogLinePrefixes.startsWithAfterLabel(continuationPrefix, pendingStackId);
			if (continuesEntry && !isBeforePending(entry.time()))
				pendingStackId = null;
			return true;
		}
		// Only an entry whose second line passes isAiHelperTraffic opens a block; its header,
		// rewritten prefix and time identify the closing entry.
		if (!LogLinePrefixes.isAiHelperTraffic(continuationPrefix))
			return false;
		pendingStackId = LogLinePrefixes.rewritePrefix(continuationPrefix);
		pendingHeader = LogLinePrefixes.stripTimestamp(headBlock);
		pendingTime = entry.time();
		return true;
	}

	private boolean isBeforePending(Instant time) {
		// Missing times never count as earlier, so they can close a block.
		return time != null && pendingTime != null && time.isBefore(pendingTime);
	}

	/** Buffers one matching application-log entry. */
	private boolean acceptEntry(LogEntry entry) {
		// Splits into head line, second line, third line and the rest; the limit of 4 keeps the
		// remainder whole.
		var parts = entry.text().split("\n", 4);
		var headBlock = partAt(parts, 0);
		var continuationPrefix = partAt(parts, 1);
		if (trackStack(entry, headBlock, continuationPrefix))
			return true;
		// Timestamps are recorded before filtering, so the reported range covers every entry
		// outside a skipped block, not only matches.
		trackTimestamps(entry.time());
		if (!matchesLine(entry))
			return true;
		// Checked after matching, so only matching entries are counted per hash.
		if (isDuplicate(entry.text()))
			return true;
		var signature = normalizedEntry(entry.text(), parts);
		entryBuffer.add(signature, entry);
		// Newest-first keeps trimming to maxEntries + 1 and reads on; oldest-first stops reading
		// once the limit is passed and marks the result truncated.
		if (newestFirst) {
			entryBuffer.trimTo(options.maxEntries() + 1);
			return true;
		}
		if (entryBuffer.size() <= options.maxEntries())
			return true;
		truncated = true;
		return false;
	}

	/** Returns true when an earlier file already had at least this many copies. */
	private boolean isDuplicate(String text) {
		// Only the first 64 bits of the 128-bit hash serve as the key.
		var hash = Hashing.murmur3_128().hashString(text, StandardCharsets.UTF_8).asLong();
		return currentHashCounts.merge(hash, 1, Integer::sum)
				<= previousHashCounts.getOrDefault(hash, 0);
	}

	/** Tracks timestamps, matches the crash entry, and keeps it within the limit. */
	private boolean acceptCrashEntry(TimedEntry entry) {
		if (entry.time() != null)
			trackTimestamps(entry.time());
		if (!matchesEntry(entry))
			return true;
		return newestFirst ? addTail(entry) : addWithinLimit(entry);
	}

	/** Applies crash option filtering, except level, which crash reports do not have. */
	private boolean matchesEntry(TimedEntry entry) {
		// An untimed crash entry passes only when the query has neither since nor until.
		var inRange = entry.time() == null
				? options.since() == null && options.until() == null
				: isInTimeRange(entry.time());
		return inRange && matchesQuery(entry.text());
	}

	private boolean addTail(TimedEntry entry) {
		tailEntries.addLast(entry);
		if (tailEntries.size() <= options.maxEntries() + 1)
			return true;
		// Once the deque holds more than maxEntries + 1, the entry read earliest is dropped,
		// noting whether it had no time.
		droppedUntimed |= tailEntries.removeFirst().time() == null;
		truncated = true;
		return true;
	}

	private boolean addWithinLimit(TimedEntry entry) {
		// Once full, a timed entry is discarded but reading continues so timestamps keep being
		// tracked; an untimed one sets droppedUntimed and stops the read.
		if (tailEntries.size() > options.maxEntries()) {
			droppedUntimed = entry.time() == null;
			return !droppedUntimed;
		}
		tailEntries.addLast(entry);
		truncated |= tailEntries.size() > options.maxEntries();
		return true;
	}

	/** Keeps the first and last timestamps seen. */
	private void trackTimestamps(Instant time) {
		firstTimestamp = firstTimestamp == null || time.isBefore(firstTimestamp) ? time : firstTimestamp;
		lastTimestamp = lastTimestamp == null || time.isAfter(lastTimestamp) ? time : lastTimestamp;
	}

	private boolean matchesLine(LogEntry entry) {
		// Levels are compared with compareTo, so an entry passes when it orders at or before the
		// minimum level.
		return entry.level().compareTo(options.minLevel()) <= 0
				&& isInTimeRange(entry.time())
				&& matchesQuery(entry.text());
	}

	/** Uses the query's current time as the default upper bound. */
	private boolean isInTimeRange(Instant time) {
		// Both bounds are inclusive; without until, options.now() caps the range so later-stamped
		// entries are excluded.
		var upper = (options.until() == null) ? options.now() : options.until();
		return (options.since() == null || !time.isBefore(options.since()))
				&& !time.isAfter(upper);
	}

	private boolean matchesQuery(String text) {
		if (options.queries().isEmpty())
			return true;
		// Only the text is lower-cased; each query string is checked as given, and any one match
		// suffices.
		var lower = text.toLowerCase(Locale.ROOT);
		return options.queries().stream().anyMatch(lower::contains);
	}

	private static String partAt(String[] parts, int index) {
		return index < parts.length ? parts[index] : "";
	}

	/** Builds a signature with digits masked for grouping similar entries. */
	private static String normalizedEntry(String text, String[] parts) {
		var stackLines = partAt(parts, 2);
		// The head line, which carries the timestamp, is left out of the signature. For example,
		// "Timeout after 30 ms" and "Timeout after 45 ms" with the same frames both become
		// "Timeout after # ms".
		var normalizedText = partAt(parts, 1) + "\n" + stackLines;
		// When the third line is not already a frame, the first frame found anywhere is appended,
		// so groups still separate by origin.
		if (!stackLines.startsWith(STACK_FRAME_PREFIX.substring(1)))
			normalizedText += "\n" + firstStackFrame(text);
		return DIGITS.matcher(normalizedText).replaceAll("#");
	}

	/** Returns the first stack frame line, or an empty string. */
	private static String firstStackFrame(String text) {
		var start = text.indexOf(STACK_FRAME_PREFIX);
		if (start < 0)
			return "";
		var end = text.indexOf('\n', start + 1);
		// start + 1 drops the leading newline, so the result begins with the tab.
		return text.substring(start + 1, end < 0 ? text.length() : end);
	}
}
