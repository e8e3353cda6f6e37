package t3.utils.gui;

/**
 * Records whether the sink's current content matched (has styled text to show).
 */
class StateTracker {

	final TooltipPopup sink;

	/**
	 * EMPTY only until the first mark call, then MATCH or NO_MATCH.
	 */
	private MatchState state = MatchState.EMPTY;

	StateTracker(TooltipPopup sink) {
		this.sink = sink;
	}

	void markMatch() {
		state = MatchState.MATCH;
	}

	void markNoMatch() {
		state = MatchState.NO_MATCH;
	}

	MatchState getState() {
		return state;
	}
}
