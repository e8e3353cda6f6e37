package app.utils.docsview;

/**
 * How a documents view tells the user about the outcome of an operation. Implementations show the
 * dialogs on the UI thread, whatever thread they are called from.
 */
public interface MessageReporter {

	/** Ends the operation and shows the message (nothing for an empty message). */
	void showError(String title, String message);

	/** Shows the message; with mustRefresh the user is offered to refresh the view. */
	void showConfirm(String title, String message, boolean mustRefresh);

	/** Ends the operation and shows the failure, offering to refresh the view. */
	void showFailure(String title, Throwable e);

	/**
	 * The message may be null, as reportError passes when the error is null.
	 */
	void showErrorDialog(String title, String message, Throwable e);

	void showMessage(String title, String message);

	/** Shows an error whose message is the error's own. */
	default void reportError(String title, Throwable e) {
		// A null error gives a null message, passed on as it is.
		showErrorDialog(title, e == null ? null : e.getMessage(), e);
	}
}
