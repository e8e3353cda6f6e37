package app.utils.docsview;

/**
 * Where a view reports how one of its requests goes: a status line, messages, the result and
 * errors. A report is only wanted while the view still shows that request.
 */
public interface ProgressReporter {

	/** Whether the view still shows the request (it is open and has not started another). */
	boolean isShowing(RequestHandle request);

	/**
	 * Like the other reports, wanted only while isShowing holds for the request.
	 */
	void setStatus(String status);

	/** A note from the run the user should read (e.g. a warning of the writer). */
	void showMessage(String title, String message);

	/** How the run ended. */
	void showResult(String title, String message);

	/**
	 * Takes the throwable itself, so its details stay available to the reporter.
	 */
	void showError(String title, Throwable error);
}
