package app.utils.docsview;

/**
 * Type-safe enabled/disabled state.
 */
public enum EnabledState {
    /** Enable the feature */
    ENABLED,
    /** Disable the feature */
    DISABLED;

    /**
     * Turns a boolean flag into the matching constant.
     */
    public static EnabledState of(boolean enabled) {
        return enabled ? ENABLED : DISABLED;
    }

    public boolean isEnabled() {
        return this == ENABLED;
    }
}
