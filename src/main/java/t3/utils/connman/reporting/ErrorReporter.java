package t3.utils.connman.reporting;

/**
 * Where the connection storage reports what goes wrong while it converts or deletes its files.
 */
public interface ErrorReporter {

	/**
	 * The exception behind the failure is passed along with the text shown.
	 */
	void reportError(String title, String message, Exception e);

	/**
	 * A warning carries no exception.
	 */
	void showWarning(String title, String message);
}
