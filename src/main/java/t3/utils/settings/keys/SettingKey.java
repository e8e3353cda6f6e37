package t3.utils.settings.keys;

/**
 * Settings that choose between two variants ("A" or "B") of a part of the program.
 */
public enum SettingKey {
	FeatureTour, GlobalToolbar
}
