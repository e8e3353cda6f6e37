package app.query.masking;

import java.util.function.BooleanSupplier;

/**
 * Lets a caller block until the first look completes before it masks.
 */
public interface FirstLookHandle{

	FirstLookHandle NONE=new NoopFirstLook();

	/**
	 * Waits for the first look to finish.
	 * @param isCancelled checked to find out whether waiting should stop.
	 * @throws MaskingCancelledException If waiting was cancelled.
	 */
	void awaitFirstLook(BooleanSupplier isCancelled) throws MaskingCancelledException;
}
