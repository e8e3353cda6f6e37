package app.query.masking;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Strategy for hiding field values in a batch of attributes.
 */
public interface Masker{

	/**
	 * Masks nothing and never checks cancellation.
	 */
	Masker NO_OP=(attributes,isCancelled)->MaskSummary.EMPTY;

	/**
	 * Mask the field values in each attribute.
	 * @throws MaskingCancelledException If {@code isCancelled} reports that masking should stop.
	 */
	MaskSummary mask(List attributes,BooleanSupplier isCancelled) throws MaskingCancelledException;
}
