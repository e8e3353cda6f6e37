/*
 * Supplies a Masker for each MaskingMode and a first-look handle; of() wraps a mode-to-masker
 * function and rejects null.
 */
package app.query.masking;

import java.util.Objects;
import java.util.function.Function;

public interface MaskerProvider{

	Masker maskerFor(MaskingMode mode);

	FirstLookHandle newHandle();

	static MaskerProvider of(Function maskerSource){
		Objects.requireNonNull(maskerSource, "maskerSource");
		return new PageProtection(maskerSource);
	}
}
