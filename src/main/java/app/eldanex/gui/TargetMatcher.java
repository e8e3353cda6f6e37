package app.eldanex.gui;

import java.util.function.Function;

import t3.utils.connlist.ColorableItem;

/**
 * Describes the IntelliShell target of tree items of one type; items of other types are left to
 * the next matcher.
 */
final class TargetMatcher {

	private final Class<?> type;
	private final Function<Object, IntelliShellTarget> describe;

	@SuppressWarnings("unchecked")
	<T> TargetMatcher(Class<T> type, Function<T, IntelliShellTarget> describe) {
		this.type = type;
		// The cast holds because match applies describe only to instances of type.
		this.describe = (Function<Object, IntelliShellTarget>) describe;
	}

	/** The description of the item, or null when it is not of this matcher's type. */
	IntelliShellTarget match(ColorableItem item) {
		// The result is also null when describe itself returns null.
		return type.isInstance(item) ? describe.apply(item) : null;
	}
}
