/*
 * MaskerProvider that asks the wrapped function for each mode's masker, casting the result to
 * Masker, and never waits for a first look.
 */
package app.query.masking;

import java.util.function.Function;

class PageProtection implements MaskerProvider{

	final Function protector;

	PageProtection(Function maskerSource) {
		this.protector=maskerSource;
	}

	@Override
	public Masker maskerFor(MaskingMode mode) {
		return (Masker) protector.apply(mode);
	}

	@Override
	public FirstLookHandle newHandle() {
		return FirstLookHandle.NONE;
	}

	@Override
	public String toString() {
		return "PageProtection";
	}
}
