package t3.utils.gui.theming;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.pmw.tinylog.Logger;

/**
 * The theme the application runs with: the light theme keeps the platform look; the dark theme
 * paints the widgets with the dark colour table of {@link Theme} and takes the dark icon set.
 */
public final class ThemeSettings {

	public static final String LIGHT = "light";
	public static final String DARK = "dark";

	public static final ThemeSettings INSTANCE = new ThemeSettings();

	private static final String ICON_ROOT = "t3/utils/Icons8/";

	/**
	 * The field is volatile, so a theme set by apply is seen by readers on any thread.
	 */
	private volatile String themeName = LIGHT;

	private ThemeSettings() {
	}

	/**
	 * Selects the theme by its saved name; an unknown or empty name selects the light theme.
	 */
	public void apply(String name) {
		// Case and surrounding spaces are ignored, so " Dark " selects dark. Null selects light.
		themeName = name != null && name.trim().equalsIgnoreCase(DARK) ? DARK : LIGHT;
		Logger.info("Theme: {}", themeName);
	}

	public String getThemeName() {
		return themeName;
	}

	/**
	 * Makes the display paint new widgets with the theme colours (dark theme only).
	 */
	public void attach(Display display) {
		// The theme is checked only at this moment, so apply must run first. Under the light theme
		// the display is left untouched.
		if (!isDarkTheme() || display == null || display.isDisposed()) {
			return;
		}
		display.setData("org.eclipse.swt.internal.win32.useDarkModeExplorerTheme", Boolean.TRUE);
		display.setData("org.eclipse.swt.internal.win32.useShellTitleColoring", Boolean.TRUE);
		// Each Skin event paints that control with the dark background and text colours.
		display.addListener(SWT.Skin, ThemeSettings::skin);
	}

	private static void skin(Event event) {
		if (event.widget instanceof Control control && !control.isDisposed()) {
			control.setBackground(Theme.getColor("primary-background"));
			control.setForeground(Theme.getColor("text"));
		}
	}

	public boolean isDarkTheme() {
		return DARK.equals(themeName);
	}

	/**
	 * True when the widgets are painted with the theme colours rather than the platform's.
	 */
	public boolean isCustomTheme() {
		return isDarkTheme();
	}

	/**
	 * On Linux the dark theme keeps the colours of the (dark) GTK theme.
	 */
	public boolean useSystemColors() {
		return isDarkTheme();
	}

	/**
	 * Borderless popups draw their own thin border when custom colours are in use.
	 */
	public boolean drawsCustomBorder() {
		return isCustomTheme();
	}

	/**
	 * The icon folder of the theme, ending in "/".
	 */
	public String getIconPath() {
		// E.g. the dark theme gives "t3/utils/Icons8/dark/".
		return ICON_ROOT + (isDarkTheme() ? DARK : LIGHT) + "/";
	}
}
