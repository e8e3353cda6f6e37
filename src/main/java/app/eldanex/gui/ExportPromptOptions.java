package app.eldanex.gui;

/** How the copy dialog for one clashing collection is offered: whether more follow, and whether it is the only one. */
record ExportPromptOptions(boolean hasMore, boolean single) {

	/**
	 * Gives the same value as the record accessor single().
	 */
	boolean isSingle() {
		return single;
	}
}
