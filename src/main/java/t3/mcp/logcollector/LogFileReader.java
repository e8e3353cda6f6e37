/*
 * Locates the application log files and the crash report in one directory and opens them for line
 * reading with a byte cap. listLogFiles and findCrashFile produce the paths, and stateOf
 * classifies a path without following links. openReader checks that state, then positions a
 * channel so at most maxBytes from the end are read, starting at a line boundary where one is
 * found near the cut. readLines drives such a reader into a LineSink until the file ends, the sink
 * declines, or cancellation is requested.
 */
package t3.mcp.logcollector;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.pmw.tinylog.Logger;

import app.utils.PathUtils;

/** Discovers the application log set and the fixed global crash report. */
final class LogFileReader {

	static final long DEFAULT_MAX_BYTES = 16L * 1024 * 1024;
	/** The current log plus ten rotated logs. */
	static final int MAX_FILES = 11;

	private static final String CURRENT_FILE_NAME = "log.txt";
	private static final String CRASH_FILE_NAME = "global_exception.log";
	/**
	 * Only single-digit rotations match, so at most ten rotated files are found.
	 */
	private static final Pattern ROTATED_PATTERN = Pattern.compile("log\\.(\\d)\\.txt");
	private static final int CRASH_BUFFER_CHARS = 64_000;
	private static final int READ_BUFFER_SIZE = 8 * 1024;
	/**
	 * How far past the cut findLineStart looks for a newline before it settles for starting
	 * mid-line.
	 */
	private static final int TAIL_SCAN_BYTES = 256_000;

	private final Path directory;
	private final long maxBytes;

	LogFileReader() {
		this(PathUtils.logDirectory(), DEFAULT_MAX_BYTES);
	}

	LogFileReader(Path directory, long maxBytes) {
		this.directory = directory;
		this.maxBytes = maxBytes;
	}

	/** Lists the current log first, then the numbered rotations in order. */
	List<Path> listLogFiles() {
		if (directory == null)
			return List.of();
		var paths = new ArrayList<Path>();
		// The current log is listed even when it does not exist; its state is checked later.
		paths.add(directory.resolve(CURRENT_FILE_NAME));
		paths.addAll(listRotatedFiles());
		return (paths.size() > MAX_FILES) ? paths.subList(0, MAX_FILES) : paths;
	}

	/** Returns the fixed crash report path. */
	Optional<Path> findCrashFile() {
		return Optional.ofNullable(directory).map(path -> path.resolve(CRASH_FILE_NAME));
	}

	private List<Path> listRotatedFiles() {
		var files = new ArrayList<NumberedLogFile>();
		// The glob pre-filters, then the regex keeps only names with one digit, and the parsed
		// index orders the list so log.2.txt precedes log.3.txt.
		try (var stream = Files.newDirectoryStream(directory, "log.*.txt")) {
			for (var file : stream) {
				var matcher = ROTATED_PATTERN.matcher(file.getFileName().toString());
				if (matcher.matches())
					files.add(new NumberedLogFile(Integer.parseInt(matcher.group(1)), file));
			}
		} catch (IOException | RuntimeException e) {
			// Listing failures are logged and whatever was collected is still returned.
			Logger.warn("Could not list the application log directory: {0}", e.getClass().getSimpleName());
		}
		return files.stream()
				.sorted(Comparator.comparingInt(NumberedLogFile::index))
				.map(NumberedLogFile::path)
				.toList();
	}

	/** Checks filesystem state without following symbolic links. */
	static FileStatus stateOf(Path path) {
		// Checked first so that links get their own status rather than falling into
		// NOT_REGULAR_FILE.
		if (Files.isSymbolicLink(path))
			return FileStatus.SYMBOLIC_LINK;
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS))
			return FileStatus.MISSING;
		return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
				? FileStatus.READABLE
				: FileStatus.NOT_REGULAR_FILE;
	}

	/** Streams at most the tail of one readable file to the sink. */
	boolean readLines(Path path, LineSink sink, BooleanSupplier cancelled) throws IOException, InterruptedException {
		try (var reader = openReader(path)) {
			for (var line = reader.readLine(); line != null; line = reader.readLine()) {
				// finish is reached only after the last line, so a declined or cancelled read
				// never calls it.
				if (cancelled.getAsBoolean() || !sink.acceptLine(line, reader.isTruncated()))
					return reader.isLenient();
			}
			sink.finish();
			return reader.isLenient();
		}
	}

	/** Opens an exhaustible reader, starting at a truncation-safe line boundary. */
	BoundedLineReader openReader(Path path) throws IOException, InterruptedException {
		if (Thread.interrupted())
			throw interruptedError();
		checkReadable(path);
		// Opening also refuses to follow links, matching the state check above.
		var channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
		try {
			long size = channel.size();
			boolean truncated = size > maxBytes;
			// Example: with a size of 20 MiB and a cap of 16 MiB the boundary is 4 MiB - 1. If the
			// byte there is a newline, reading starts exactly at 4 MiB, so a line beginning at the
			// cut is kept.
			channel.position(truncated ? findLineStart(channel, size - maxBytes - 1) : 0);
			// Capping at the size taken above keeps bytes appended during the read out of it.
			var input = limitStream(Channels.newInputStream(channel), size - channel.position());
			return new BoundedLineReader(new InputStreamReader(input, decoder()), truncated);
		} catch (ClosedByInterruptException e) {
			throw interruptedError();
		} catch (IOException | RuntimeException e) {
			// On success the returned reader owns the channel; on failure it is closed here.
			channel.close();
			throw e;
		}
	}

	private static void checkReadable(Path path) throws IOException {
		FileStatus state = stateOf(path);
		if (state == FileStatus.MISSING)
			throw new NoSuchFileException(path.toString());
		if (state != FileStatus.READABLE)
			throw new IOException("The file must not be read: " + state);
	}

	/** Finds the first line boundary; when one is not found quickly the line is incomplete. */
	private static long findLineStart(FileChannel channel, long boundary) throws IOException {
		var buffer = ByteBuffer.allocate(READ_BUFFER_SIZE);
		// With boundary B the scan covers B up to B + 256000. If no newline is found there,
		// reading starts at that limit, mid-line, or at end of file if that comes first.
		long limit = boundary + TAIL_SCAN_BYTES;
		long position = boundary;
		for (int read = channel.read(buffer, position); read > 0 && position < limit;
				read = channel.read(buffer, position)) {
			// Clips the last block so that a newline past the scan limit is not used.
			int newline = indexOfNewline(buffer, (int)Math.min(read, limit - position));
			if (newline >= 0)
				return position + newline + 1;
			position += read;
			buffer.clear();
		}
		return Math.min(position, limit);
	}

	private static int indexOfNewline(ByteBuffer buffer, int limit) {
		for (int i = 0; i < limit; i++) {
			if (buffer.get(i) == '\n')
				return i;
		}
		return -1;
	}

	private static InputStream limitStream(InputStream input, long limit) {
		return new LimitedInputStream(input, limit);
	}

	private static CharsetDecoder decoder() {
		// Replaces bad bytes instead of failing, since a mid-line start can split a multi-byte
		// character.
		return Charset.defaultCharset().newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	static InterruptedException interruptedError() {
		// Clears the interrupt flag, as the returned exception now carries the interruption;
		// callers throw it.
		Thread.interrupted();
		return new InterruptedException("Log reading was interrupted");
	}
}
