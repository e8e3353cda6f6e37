package t3.mcp.logcollector;

import java.time.Duration;

/** The time limit that stopped a search, and the file being read then (null if none). */
record SearchTimeout(Duration limit, String currentFile) {
}
