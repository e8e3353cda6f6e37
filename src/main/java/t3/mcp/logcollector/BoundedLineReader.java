package t3.mcp.logcollector;

import java.io.IOException;
import java.io.Reader;
import java.nio.channels.ClosedByInterruptException;

/**
 * Reads lines from a {@link Reader}, keeping at most 64000 characters of each line. The rest of an
 * over-long line is read and dropped as it arrives, so a file without line breaks cannot exhaust
 * memory.
 */
final class BoundedLineReader implements AutoCloseable {

	private final Reader reader;
	private final boolean lenient;
	private final char[] chunk = new char[8192];
	private final StringBuilder line = new StringBuilder();
	private int pos;
	private int chunkEnd;
	private boolean truncated;

	BoundedLineReader(Reader reader, boolean lenient) {
		this.reader = reader;
		this.lenient = lenient;
	}

	/** The lenient flag given at construction. */
	boolean isLenient() {
		return lenient;
	}

	/**
	 * {@code true} when the most recently returned line was cut at 64000 characters. The rest of that
	 * line was consumed but not retained.
	 */
	boolean isTruncated() {
		return truncated;
	}

	/** A single line without its trailing line break, or {@code null} at end of stream. */
	String readLine() throws IOException, InterruptedException {
		line.setLength(0);
		truncated = false;
		boolean readAny = false;
		while (true) {
			// A last line without '\n' is still returned; an empty stream gives null.
			if (pos == chunkEnd && !fill()) return readAny ? takeLine() : null;
			readAny = true;
			final int start = pos;
			while (pos < chunkEnd && chunk[pos] != '\n') pos++;
			appendSpan(start, pos);
			if (pos < chunkEnd) {
				pos++;
				return takeLine();
			}
		}
	}

	private String takeLine() {
		final int length = line.length();
		if (length > 0 && line.charAt(length - 1) == '\r') line.setLength(length - 1);
		return line.toString();
	}

	private boolean fill() throws IOException, InterruptedException {
		// The interrupt check, which clears the flag, runs before each blocking read.
		if (Thread.interrupted()) throw LogFileReader.interruptedError();
		int read;
		try {
			while ((read = reader.read(chunk, 0, chunk.length)) == 0) ;
		} catch (ClosedByInterruptException e) {
			throw LogFileReader.interruptedError();
		}
		pos = 0;
		// -1 is stored as 0, so pos == chunkEnd still marks an empty chunk.
		chunkEnd = Math.max(read, 0);
		return read > 0;
	}

	private void appendSpan(int start, int end) {
		// After truncation, the rest of the line is still scanned up to '\n' but not kept.
		if (truncated) return;
		final int length = end - start;
		final int room = 64000 - line.length();
		if (length <= room) {
			line.append(chunk, start, length);
			return;
		}

		// With 63990 characters kept and a 20-character span, only 10 are appended.
		line.append(chunk, start, room);

		// Do not leave a single UTF-16 high surrogate at the boundary.
		if (Character.isHighSurrogate(line.charAt(line.length() - 1))) {
			// The returned line can then be 63999 characters long.
			line.setLength(line.length() - 1);
		}
		truncated = true;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
