package t3.utils.hex.paging;

/**
 * A page as it came off the cursor, before masking: how reading ended and whether the cursor was
 * drained.
 */
record FetchedPage(PageOutcome outcome, boolean exhausted) {
}
