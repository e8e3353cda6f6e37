package t3.eldanex.gui.chatGPT.context;

/** A run of text from start (inclusive) to end (exclusive). */
record TokenRange(int start, int end) {

	/** Whether a caret at the offset is inside the run or at either edge. */
	boolean covers(int caret) {
		// Both edges count: for the run 2..5, carets 2 and 5 are covered.
		return caret >= start && caret <= end;
	}
}
