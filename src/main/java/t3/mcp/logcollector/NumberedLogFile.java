package t3.mcp.logcollector;

import java.nio.file.Path;

/** A rolled log file with the number in its name (log.3.txt has index 3). */
record NumberedLogFile(int index, Path path) {
}
