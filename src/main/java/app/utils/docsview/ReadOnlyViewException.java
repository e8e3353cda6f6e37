package app.utils.docsview;

/**
 * Refuses a write of a view that was set to read-only; the view stays as it is and can be
 * refreshed.
 */
public class ReadOnlyViewException extends Exception {

	/**
	 * Checked, so every caller of a write has to handle the refusal.
	 */
	public ReadOnlyViewException(String message) {
		super(message);
	}
}
