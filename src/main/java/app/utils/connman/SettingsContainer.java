package app.utils.connman;

/**
 * What reads stored connection entries: it knows the format version it writes, which tells a
 * SettingsHolder which upgrade steps an older entry needs.
 */
public interface SettingsContainer {

	/**
	 * An entry stored with a lower version than this one is saved again.
	 */
	int getVersion();
}
