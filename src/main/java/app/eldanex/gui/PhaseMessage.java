package app.eldanex.gui;

/** A status message of an index copy, worded for one index and for several. */
record PhaseMessage(String single, String plural) {

	String forCount(int count) {
		// Only exactly 1 uses single; 0 and negative counts take plural.
		return count == 1 ? single : plural;
	}
}
