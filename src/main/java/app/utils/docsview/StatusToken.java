package app.utils.docsview;

/**
 * Marks one start of a status: a delayed presentation of the status applies only while no later
 * start or clear has happened.
 */
record StatusToken(int sequence) {

	/**
	 * Records compare by component, so tokens with the same sequence are equal.
	 */
	int getSequence() {
		return sequence;
	}
}
