package t3.utils.hex.paging;

/**
 * What {@link CursorPageReader#read} gives back: the failure of the page (null when it was read)
 * and whether the cursor has no more documents.
 */
public record PageReadResult(Throwable failure, boolean exhausted) {

	public boolean isFailed() {
		// Only the failure makes a page failed; an exhausted page can still have been read.
		return failure != null;
	}
}
