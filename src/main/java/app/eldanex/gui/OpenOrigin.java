package app.eldanex.gui;

/**
 * Who asks for a view tab that may already be open, which decides whether the open tab shows the
 * view's documents again.
 */
enum OpenOrigin {
	/** The user asked for the view: an open tab is refreshed when it already shows documents. */
	USER_REQUEST;

	/**
	 * Whether an already open tab is refreshed: only with automatic loading on and only when the
	 * tab holds a view to show.
	 */
	boolean refreshesExistingTab(boolean autoLoad, boolean hasView) {
		// The constant is not consulted; only the two arguments decide.
		return autoLoad && hasView;
	}
}
