package t3.utils.prefs.app;

import t3.utils.settings.SettingsStore;

/**
 * Application-wide preferences kept in the settings file.
 */
public final class AppPreferences {

	/**
	 * The stored value is found by these names. Changing them leaves values saved under the old
	 * names unread.
	 */
	static final String SETTINGS_GROUP = "appPreferences";
	static final String TOKEN_CACHING_KEY = "oidcTokenCaching";

	private static final AppPreferences INSTANCE = new AppPreferences();

	private final SettingsStore store = new SettingsStore(SETTINGS_GROUP);

	private AppPreferences() {
	}

	public static AppPreferences getInstance() {
		return INSTANCE;
	}

	/** Whether OIDC tokens are kept for the session, so a reconnect needs no new sign-in; on unless turned off. */
	public boolean isTokenCachingEnabled() {
		// When nothing is stored, the fallback gives true, so caching is on until turned off.
		return store.getOrDefault(TOKEN_CACHING_KEY, Boolean.class, ignored -> true);
	}

	public void setTokenCachingEnabled(boolean enabled) {
		store.put(TOKEN_CACHING_KEY, enabled);
	}
}
