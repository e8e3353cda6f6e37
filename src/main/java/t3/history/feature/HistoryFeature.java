package t3.history.feature;

import t3.utils.settings.AiSettingsChecker;

/**
 * Whether Collection History is switched on in the preferences.
 */
public final class HistoryFeature {

    private HistoryFeature() {
    }

    public static boolean isEnabled() {
        // Not cached here: every call asks the settings again.
        return AiSettingsChecker.getInstance().isCollectionHistoryEnabled();
    }
}
