/*
 * Builds entries from a stream of lines. A line with a parsed timestamp is held as a header until
 * the next line arrives. That next line's level decides whether an entry starts. Later lines
 * without a timestamp are appended until the next header or finish hands the entry to the sink. A
 * false from the sink is returned from acceptLine only when the next header arrives; finish
 * ignores it.
 */
package t3.mcp.logcollector;

import java.time.Instant;
import java.util.function.Predicate;

/** Per-scan state that turns line events into filtered {@link LogEntry} records. */
final class LogEntryAssembler implements LineSink {

	private final Predicate<LogEntry> sink;

	private Instant timestamp;
	private String pendingHeader;
	private LogCollectorParams.Level level;
	private BoundedTextBuffer buffer;
	final LogLineScanner parser;

	LogEntryAssembler(LogLineScanner parser, Predicate<LogEntry> sink) {
		this.parser = parser;
		this.sink = sink;
	}

	@Override
	public boolean acceptLine(String line, boolean truncated) {
		// A cut line is never treated as a header.
		Instant stamp = truncated ? null : parser.parseTimestamp(line);
		if (stamp != null) {
			boolean emitted = emitPending();
			timestamp = stamp;
			pendingHeader = line;
			return emitted;
		}
		// Once the header's entry has started or been dropped, pendingHeader is null. When
		// startEntry finds no level, buffer is also null, so the lines that follow are ignored
		// until the next header.
		if (pendingHeader != null) {
			startEntry(line, truncated);
		} else if (buffer != null) {
			buffer.appendLine(line, truncated);
		}
		return true;
	}

	@Override
	public void finish() {
		emitPending();
	}

	private boolean emitPending() {
		if (buffer == null) return true;
		// Runs before the caller overwrites timestamp, so the entry keeps the time of the header
		// that started it.
		LogEntry entry = new LogEntry(timestamp, level, buffer.toString(), buffer.isTruncated());
		buffer = null;
		return sink.test(entry);
	}

	private void startEntry(String line, boolean truncated) {
		level = LogCollectorParams.Level.ofLogLine(line);
		if (level == null) {
			pendingHeader = null;
			return;
		}
		buffer = new BoundedTextBuffer(LogLineScanner.maxEntryChars);
		buffer.appendLine(pendingHeader, false);
		buffer.appendLine(line, truncated);
		pendingHeader = null;
	}
}
