package app.query.masking;

import java.util.List;
import java.util.function.BooleanSupplier;

import t3.utils.document.DocumentAttribute;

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
	MaskSummary mask(List<DocumentAttribute> attributes,BooleanSupplier isCancelled) throws MaskingCancelledException;
}
