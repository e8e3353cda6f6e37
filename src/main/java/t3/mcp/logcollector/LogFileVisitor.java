package t3.mcp.logcollector;

import java.util.function.Predicate;

/** Converts crash report lines to complete blocks and applies the crash filter. */
final class LogFileVisitor implements LineSink {

	private final Predicate<TimedEntry> filter;
	/** The block being collected since the last crash marker. */
	private BoundedTextBuffer buffer;
	private String lastBlock;
	private boolean lastTruncated;
	final CrashDateParser reader;

	/** Creates a parser that emits only blocks accepted by the filter. */
	LogFileVisitor(CrashDateParser reader, Predicate<TimedEntry> filter) {
		this.reader = reader;
		this.filter = filter;
	}

	@Override
	public boolean acceptLine(String line, boolean lineTruncated) {
		boolean accepted = true;
		// Lines before the first marker are never buffered.
		if (line.stripTrailing().equals("Crash occurred")) {
			accepted = flushBlock();
			// Each block is capped at 64,000 characters, and a new marker flushes the previous
			// block first.
			buffer = new BoundedTextBuffer(64_000);
		}
		if (buffer != null)
			buffer.appendLine(line, lineTruncated);
		return accepted;
	}

	@Override
	public void finish() {
		flushBlock();
	}

	/** Passes the collected block to the filter unless it repeats the previous block. */
	private boolean flushBlock() {
		if (buffer == null)
			return true;
		String text = buffer.toString();
		boolean textTruncated = buffer.isTruncated();
		buffer = null;
		// An exact repeat of the previous block is reported once. Truncated blocks are never
		// treated as repeats.
		boolean duplicate = !textTruncated && !lastTruncated && text.equals(lastBlock);
		lastBlock = text;
		lastTruncated = textTruncated;
		// A repeat returns true so reading continues, while a false from the filter stops
		// traversal.
		return duplicate || filter.test(new TimedEntry(reader.parseCrashDate(text), text, textTruncated));
	}
}
