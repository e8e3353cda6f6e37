package t3.utils.settings;

/**
 * The feature-flag entries of the application settings: the flag string ("key=value,...") and
 * the switch that keeps team sharing off whatever its flag says.
 */
public final class FeatureSettings {

	static final String FLAGS_KEY = "featureFlags";
	static final String TEAM_SHARING_BLOCKED_KEY = "teamSharingBlocked";

	private FeatureSettings() {
	}

	/**
	 * The flags stored in the settings, or null when none are stored.
	 */
	public static String getFlagString() {
		// Any stored value is turned into text, so a value that is not a string comes back as its
		// toString().
		Object value = AiSettingsChecker.getInstance().getValue(FLAGS_KEY);
		return value == null ? null : value.toString();
	}

	public static boolean isTeamSharingBlocked() {
		// When nothing is stored, team sharing counts as not blocked.
		return AiSettingsChecker.getInstance().getBoolean(TEAM_SHARING_BLOCKED_KEY, false);
	}
}
