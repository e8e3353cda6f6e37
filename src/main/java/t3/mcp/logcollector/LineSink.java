package t3.mcp.logcollector;

/** Receives complete logical lines in file order. */
interface LineSink {

	/** Accepts one logical line, returning false to stop traversal. */
	boolean acceptLine(String line, boolean truncated);

	/** Signals that the file has been read to its end. */
	void finish();
}
