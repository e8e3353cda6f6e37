package t3.mcp.logcollector;

/** How a file turned out when checked for reading */
enum FileStatus {
	/**
	 * Only READABLE files are to be read; the others name why a file was passed over.
	 */
	READABLE,
	MISSING,
	SYMBOLIC_LINK,
	NOT_REGULAR_FILE
}
