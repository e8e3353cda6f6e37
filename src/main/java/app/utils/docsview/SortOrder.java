/*
 * Three sort modes; the global default comes from a settings check and is never Custom.
 */
package app.utils.docsview;

import t3.utils.settings.AiSettingsChecker;

public enum SortOrder {
	Alphabetical, Natural, Custom;

    public static SortOrder getGlobal() {
        return AiSettingsChecker.getInstance().isAlphabeticalEnabled() ? Alphabetical : Natural;
    }
}
