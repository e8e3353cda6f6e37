package t3.utils.hex.paging;

/**
 * How reading one page ended: completed, aborted (cancelled or interrupted), or failed with an
 * error.
 */
record PageOutcome(CompletionStatus status, Throwable failure) {

	/**
	 * Completed and aborted carry no failure, so one shared instance serves each. Failed makes a
	 * new one every time.
	 */
	private static final PageOutcome COMPLETED = new PageOutcome(CompletionStatus.COMPLETED, null);
	private static final PageOutcome ABORTED = new PageOutcome(CompletionStatus.ABORTED, null);

	static PageOutcome completed() {
		return COMPLETED;
	}

	static PageOutcome aborted() {
		return ABORTED;
	}

	static PageOutcome failed(Throwable failure) {
		return new PageOutcome(CompletionStatus.FAILED, failure);
	}
}
