package t3.utils.gui;

import org.eclipse.swt.layout.GridLayout;

/**
 * Shorthands for common layouts.
 */
public final class LayoutFactory {

	private LayoutFactory() {
	}

	/**
	 * A grid layout of the given number of columns of unequal width, with the default margins.
	 */
	public static GridLayout columns(int columns) {
		return new GridLayout(columns, false);
	}
}
