package app.eldanex.gui;

import java.util.List;

import t3.eldanex.gui.validation.ValidatorSupport;
import t3.utils.connlist.CollectionNode;

/** Checks and names for copying collections. */
final class CopySupport {

	private CopySupport() {
	}

	/** Whether the source collection has a document validator (which a copy does not take along). */
	static boolean hasValidator(CollectionNode source) {
		return ValidatorSupport.hasValidatorFor(source.getConnection(), source.getDatabaseName(), source.getName());
	}

	/**
	 * The name itself while it is free, else "Copy_of_name", "Copy(1)_of_name", ... : the first that
	 * is neither in the target nor planned for another copy of the same batch.
	 */
	static String makeCopyName(String name, List existingNames, List plannedNames) {
		// contains compares with String.equals, so names must match exactly, case included.
		if (!existingNames.contains(name) && !plannedNames.contains(name)) {
			return name;
		}
		// Counts up until a candidate is free, which finite lists always allow. Example: with
		// orders and Copy_of_orders taken, orders becomes Copy(1)_of_orders.
		for (int i = 0;; i++) {
			String candidate = i == 0 ? "Copy_of_" + name : String.format("Copy(%d)_of_%s", i, name);
			if (!existingNames.contains(candidate) && !plannedNames.contains(candidate)) {
				return candidate;
			}
		}
	}
}
