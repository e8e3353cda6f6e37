/*
 * Masker that hides every leaf of every attribute with the generic placeholder, whatever the leaf
 * held before, and reports its totals with MaskResult.ALL.
 */
package app.query.masking;

import java.util.List;
import java.util.function.BooleanSupplier;

import t3.utils.document.DocumentAttribute;

public final class ListMasker implements Masker {

	public static final ListMasker INSTANCE = new ListMasker();

	private ListMasker() {}

	@Override
	public MaskSummary mask(List attributes, BooleanSupplier isCancelled) throws MaskingCancelledException {
		if (attributes == null) return MaskSummary.EMPTY;
		int totalMasked = 0;
		int maskedFields = 0;
		for (DocumentAttribute attribute : (List<DocumentAttribute>) attributes) {
			if (isCancelled.getAsBoolean()) {
				throw new MaskingCancelledException();
			}
			int maskedInField = MaskingUtils.hideAllGeneric(attribute);
			totalMasked += maskedInField;
			// Counts attributes with at least one masked leaf: two attributes with 3 and 0 leaves
			// give a total of 3 and a field count of 1.
			maskedFields += maskedInField > 0 ? 1 : 0;
		}
		return new MaskSummary(totalMasked, maskedFields, MaskResult.ALL);
	}
}
