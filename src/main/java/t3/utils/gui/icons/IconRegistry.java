/*
 * Keeps one shared registry whose static getters pass every lookup to the current theme. setTheme
 * changes which theme later calls resolve against.
 */
package t3.utils.gui.icons;

import org.eclipse.swt.graphics.Image;

public class IconRegistry {

    public static final IconRegistry INSTANCE = new IconRegistry();

    private IconTheme theme;
    
    private IconRegistry() {
    }

    public void setTheme(IconTheme icons) {
        this.theme = icons;
    }

    public static Image getImage(IconKey key) {
        // The one-argument form always passes true, so respectDisabledCheck is on by default.
        return INSTANCE.getImage(key, true);
    }

    public static Image getImage(IconKey key, boolean respectDisabledCheck) {
        return INSTANCE.currentTheme().getIcon(key, respectDisabledCheck);
    }

    public static Image getImageByName(String key) {
        return INSTANCE.currentTheme().getIconByName(key, true);
    }

    public static String getImagePath(IconKey key) {
        return INSTANCE.currentTheme().getIconPath(key);
    }

    // Falls back to the light theme when no theme has been set
    private IconTheme currentTheme() {
        // The fallback is created anew on each call and is never kept in theme.
        return this.theme != null ? this.theme : new LightIconTheme();
    }
}
