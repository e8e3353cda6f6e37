/*
 * First-look handle that returns at once without consulting isCancelled; it is shared as
 * FirstLookHandle.NONE.
 */
package app.query.masking;

import java.util.function.BooleanSupplier;

class NoopFirstLook implements FirstLookHandle{

	@Override
	public void awaitFirstLook(BooleanSupplier isCancelled) {

	}

	@Override
	public String toString() {
		return "FirstLookHandle.NONE";
	}
}
