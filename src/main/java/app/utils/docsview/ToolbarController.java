package app.utils.docsview;

/**
 * A result view with its own toolbar actions: exporting the shown documents, and being reset after
 * the data behind it changed.
 */
public interface ToolbarController {

	/**
	 * The only method a view must implement; reset and button registration default to doing
	 * nothing.
	 */
	void exportDocuments();

	/** Shows the view's results afresh; by default nothing is kept that needs it. */
	default void reset() {
	}

	/** Takes a toolbar button the view enables and disables with its state; by default none. */
	default void registerButton(ActionButton button) {
	}
}
