package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeSettings;

/**
 * Colour helpers: shared colours by value, the selection/highlight/error colours of the current
 * theme, and blending.
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	public static Color getColor(int red, int green, int blue) {
		return ColorCache.get(red, green, blue);
	}

	public static Color getColor(RGB rgb) {
		return ColorCache.getColor(rgb);
	}

	/**
	 * Like getColor, with each channel clamped to 0..255.
	 */
	public static Color getClampedColor(int red, int green, int blue) {
		return getColor(clamp(red), clamp(green), clamp(blue));
	}

	private static int clamp(int value) {
		// E.g. -20 becomes 0 and 300 becomes 255.
		return Math.max(0, Math.min(255, value));
	}

	private static Color system(int id) {
		// System colours belong to the display and must not be disposed.
		return Display.getDefault().getSystemColor(id);
	}

	public static Color getSelectionBackground() {
		return system(SWT.COLOR_LIST_SELECTION);
	}

	public static Color getSelectionForeground() {
		return system(SWT.COLOR_LIST_SELECTION_TEXT);
	}

	/**
	 * Background of text that matches a search.
	 */
	public static Color getHighlightBackground() {
		// Paired with getHighlightForeground: dark yellow under white text, or pale yellow under
		// black text.
		return ThemeSettings.INSTANCE.isDarkTheme() ? getColor(120, 100, 20) : getColor(255, 235, 120);
	}

	public static Color getHighlightForeground() {
		return ThemeSettings.INSTANCE.isDarkTheme() ? getColor(255, 255, 255) : getColor(0, 0, 0);
	}

	/**
	 * Background of a drop target while something is dragged over it.
	 */
	public static Color highlightColor() {
		return Theme.getColor("alternate-background", new RGB(214, 226, 248));
	}

	/**
	 * Background of an input whose value is invalid.
	 */
	public static Color errorColor() {
		return Theme.getColor("error-composite-background", new RGB(253, 231, 233));
	}

	public static Color defaultBackground() {
		return system(SWT.COLOR_LIST_BACKGROUND);
	}

	public static Color defaultForeground() {
		return system(SWT.COLOR_LIST_FOREGROUND);
	}

	public static Color getForegroundColor() {
		return Theme.getColor("text", system(SWT.COLOR_WIDGET_FOREGROUND));
	}

	/**
	 * The colour as it shows when drawn with the given opacity (0..255) over the theme background,
	 * e.g. a subdued form of a text colour.
	 */
	public static Color withAlpha(Color color, int alpha) {
		Color background = Theme.getColor("primary-background", system(SWT.COLOR_LIST_BACKGROUND));
		// Opacity outside 0..255 is clamped, so 0 gives the background and 255 the colour itself.
		int a = clamp(alpha);
		return getColor(blend(color.getRed(), background.getRed(), a), blend(color.getGreen(), background.getGreen(), a),
				blend(color.getBlue(), background.getBlue(), a));
	}

	private static int blend(int fg, int bg, int alpha) {
		// Integer division rounds down: fg 0, bg 255, alpha 128 gives (0 + 255 * 127) / 255 = 127.
		return (fg * alpha + bg * (255 - alpha)) / 255;
	}
}
