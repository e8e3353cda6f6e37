/*
 * Defines three fixed notification looks. Each one bundles background, foreground and text colours
 * with an icon key. The colours come from Theme under per-style keys with an RGB value passed for
 * background and foreground. The text colour uses one shared key with no RGB value. All lookups
 * happen once, when the enum class is initialised.
 */
package t3.utils.gui.panels;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.theming.Theme;

public enum NotificationStyle {
    /**
     * Enum constants are built during class initialisation, and the fields are final, so later
     * theme changes are never seen by these styles.
     */
    INFO(Theme.getColor("info-composite-background", new RGB(221, 231, 246)),
            Theme.getColor("info-composite-foreground", new RGB(188, 188, 188)),
            Theme.getColor("colored-notification-composite-text"),
            IconKey.InfoBlueBackground),
    WARNING(Theme.getColor("warning-composite-background", new RGB(255, 244, 206)),
            Theme.getColor("warning-composite-foreground", new RGB(188, 188, 188)),
            Theme.getColor("colored-notification-composite-text"),
            IconKey.WarningYellowBackground),
    ERROR(Theme.getColor("error-composite-background", new RGB(253, 231, 233)),
            Theme.getColor("error-composite-foreground", new RGB(188, 188, 188)),
            Theme.getColor("colored-notification-composite-text"),
            IconKey.ErrorRedBackground);
    
    final Color backgroundColor;
    final Color foregroundColor;
    final Color textColor;
    final IconKey icon;

    /**
     * Colours are stored as given; this enum never disposes them.
     */
    private NotificationStyle(Color backgroundColor, Color foregroundColor, 
            Color textColor, IconKey icon) {
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.textColor = textColor;
        this.icon = icon;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public Color getForegroundColor() {
        return foregroundColor;
    }

    public Color getTextColor() {
        return textColor;
    }

    public IconKey getIcon() {
        return icon;
    }
}
