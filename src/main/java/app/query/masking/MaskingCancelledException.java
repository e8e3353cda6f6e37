/*
 * Checked exception a Masker throws when its isCancelled check reports true.
 */
package app.query.masking;

public class MaskingCancelledException extends Exception{

	public MaskingCancelledException() {
		super("Masking was cancelled");
	}

}
