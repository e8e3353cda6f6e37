/*
 * Colours of a few surfaces, each taken from Theme with a fallback for keys the current theme does
 * not name.
 */
package t3.utils.gui.theming;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Theme colours of a few recurring surfaces.
 */
public final class ThemeColors {

	private ThemeColors() {
	}

	/**
	 * The light table names "primary-background", so the system fallback applies only to keys left
	 * unnamed.
	 */
	public static Color getBackground() {
		return Theme.getColor("primary-background", Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
	}

	public static Color getPaneHeaderBackground() {
		return Theme.getColor("tertiary-background", Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
	}

	/**
	 * Text colour of values hidden as sensitive.
	 */
	public static Color getHiddenValueColor() {
		// Only the dark table names "secondary-text", so the light theme gets the fallback, which
		// holds the same RGB as the dark entry.
		return Theme.getColor("secondary-text", new RGB(150, 150, 150));
	}
}
