package t3.utils.gui.theming;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import t3.utils.gui.ColorCache;

/**
 * Named colour table of the current theme. Keys are the names the widgets ask for ("text",
 * "primary-background", "smooth-border" ...). The light theme keeps the platform look, so it only
 * names the colours that callers ask for without a fallback; the dark theme names them all.
 */
public final class Theme {

	/**
	 * Both tables are filled once in the static block and only read afterwards.
	 */
	private static final Map<String, RGB> LIGHT = new HashMap<>();
	private static final Map<String, RGB> DARK = new HashMap<>();

	static {
		LIGHT.put("text", new RGB(0, 0, 0));
		LIGHT.put("text-alternate", new RGB(66, 66, 66));
		LIGHT.put("primary-background", new RGB(255, 255, 255));
		LIGHT.put("alternate-background", new RGB(227, 227, 227));
		LIGHT.put("tertiary-background", new RGB(240, 240, 240));
		LIGHT.put("colored-notification-composite-text", new RGB(36, 36, 36));

		DARK.put("text", new RGB(220, 220, 220));
		DARK.put("text-alternate", new RGB(180, 180, 180));
		DARK.put("secondary-text", new RGB(150, 150, 150));
		DARK.put("links", new RGB(110, 160, 245));
		DARK.put("primary-background", new RGB(43, 43, 43));
		DARK.put("alternate-background", new RGB(55, 55, 55));
		DARK.put("tertiary-background", new RGB(60, 63, 65));
		DARK.put("quickstart-background", new RGB(43, 43, 43));
		DARK.put("smooth-border", new RGB(80, 80, 80));
		DARK.put("tab-drag-indicator", new RGB(235, 87, 87));
		DARK.put("colored-notification-composite-text", new RGB(30, 30, 30));
		DARK.put("info-composite-background", new RGB(46, 67, 99));
		DARK.put("info-composite-foreground", new RGB(90, 110, 140));
		DARK.put("warning-composite-background", new RGB(92, 80, 40));
		DARK.put("warning-composite-foreground", new RGB(130, 118, 80));
		DARK.put("error-composite-background", new RGB(99, 48, 52));
		DARK.put("error-composite-foreground", new RGB(140, 90, 95));
		DARK.put("requires-restart-background", new RGB(70, 70, 70));
		DARK.put("requires-restart-foreground", new RGB(220, 220, 220));
		DARK.put("progress-tracker-ok", new RGB(98, 176, 98));
		DARK.put("progress-tracker-in-progress", new RGB(110, 160, 245));
		DARK.put("progress-tracker-failed", new RGB(224, 96, 96));
		DARK.put("invalid-target-background", new RGB(99, 48, 52));
		DARK.put("search-no-match-background", new RGB(99, 48, 52));
		DARK.put("search-index-secondary-text", new RGB(150, 150, 150));
		DARK.put("search-index-field-text", new RGB(120, 170, 240));
		DARK.put("search-index-nav-selected-background", new RGB(50, 70, 100));
		DARK.put("dcs-match-field-text", new RGB(220, 220, 220));
		DARK.put("dcs-field-excluded-background", new RGB(70, 70, 70));
	}

	private Theme() {
	}

	private static Map<String, RGB> table() {
		// The table is chosen on every call, so a theme change applies to the next lookup. Colours
		// already handed out stay as they were.
		return ThemeSettings.INSTANCE.isDarkTheme() ? DARK : LIGHT;
	}

	/**
	 * The colour the current theme gives the key, or null when the theme does not name it.
	 */
	public static Color getColor(String key) {
		RGB rgb = table().get(key);
		// A key named only in DARK, such as "links", gives null under the light theme.
		return rgb == null ? null : ColorCache.getColor(rgb);
	}

	/**
	 * The colour the current theme gives the key, else the fallback.
	 */
	public static Color getColor(String key, Color fallback) {
		Color color = getColor(key);
		return color != null ? color : fallback;
	}

	public static Color getColor(String key, RGB fallback) {
		Color color = getColor(key);
		// A null RGB fallback gives null for a key the theme does not name.
		return color != null || fallback == null ? color : ColorCache.getColor(fallback);
	}

	public static Color getColorOrDefault(String key, Color fallback) {
		return getColor(key, fallback);
	}

	/**
	 * The colour as a CSS hex string ("#rrggbb"), else the fallback string.
	 */
	public static String getColorOrDefault(String key, String fallback) {
		RGB rgb = table().get(key);
		// E.g. RGB(43, 43, 43) gives "#2b2b2b". No Color is obtained for this string form.
		return rgb == null ? fallback : String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
	}
}
