package app.eldanex.gui;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.eclipse.swt.widgets.Menu;

/**
 * Adds items to a context menu when its condition holds for the selection's options.
 */
public record MenuContribution(Predicate<ConnectionOptions> condition, BiConsumer<Menu, ConnectionOptions> action) {

	/** Always added. */
	public static MenuContribution of(BiConsumer<Menu, ConnectionOptions> action) {
		// The condition ignores the options, so the action runs for every selection.
		return new MenuContribution(options -> true, action);
	}

	/** Added when the condition holds. */
	public static MenuContribution of(Predicate<ConnectionOptions> condition, BiConsumer<Menu, ConnectionOptions> action) {
		return new MenuContribution(condition, action);
	}

	/** Added when the condition holds. */
	public static MenuContribution when(Predicate<ConnectionOptions> condition, BiConsumer<Menu, ConnectionOptions> action) {
		// Same as the two-argument of(); only the name reads differently.
		return new MenuContribution(condition, action);
	}
}
