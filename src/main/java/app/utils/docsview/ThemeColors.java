/*
 * Reads the hidden-value text color from the theme under one fixed key, and gives Theme.getColor a
 * medium gray (0x76 per channel) as the default.
 */
package app.utils.docsview;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import t3.utils.gui.theming.Theme;

/**
 * Theme colors for the documents view.
 */
public final class ThemeColors {

    static final String themeKey = "hidden-value-text";

    private static final RGB defaultColor = new RGB(0x76, 0x76, 0x76);

    private ThemeColors() {}

    public static Color getHiddenValueColor() {
        return Theme.getColor( themeKey, defaultColor );
    }
}
