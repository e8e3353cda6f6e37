package app.utils.docsview;

/**
 * Whether a view follows the application's theme or forces light mode, chosen from a boolean flag.
 */
public enum LightModeOverride {
    FOLLOW_APPLICATION,
    FORCE_LIGHT;

    public static LightModeOverride of(boolean forceLight) {
        return forceLight ? FORCE_LIGHT : FOLLOW_APPLICATION;
    }

    public boolean forcesLightMode() {
        return this == FORCE_LIGHT;
    }
}
