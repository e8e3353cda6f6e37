package t3.mcp.logcollector;

import java.io.IOException;
import java.nio.file.Path;

/** Reads one log file. */
interface LogPathReader {
	/**
	 * Declares InterruptedException so that callers handle an interrupted read.
	 */
	boolean read(Path file) throws IOException, InterruptedException;
}
