package app.session;

import java.util.UUID;

import t3.utils.prefs.PropertyStore;

/**
 * The locally changed SSH settings of one managed connection, kept in the settings folder (the
 * secrets are kept apart, in the secret store).
 */
final class SshSettingsStore {

	private static final String STORE_NAME = "access_manager_ssh";

	private final String prefix;
	private final PropertyStore store = PropertyStore.forName(STORE_NAME);

	SshSettingsStore(UUID connectionId) {
		// Each key is the connection id, a dot, and the property key, so all connections share one
		// store without clashing.
		this.prefix = connectionId + ".";
	}

	boolean isOverridden() {
		// Only the exact text "1" counts as overridden; a missing value does not.
		return "1".equals(getProperty(SshProperty.FLAG));
	}

	String getProperty(SshProperty property) {
		return store.getProperty(prefix + property.getKey());
	}

	String getPropertyOrEmpty(SshProperty property) {
		String value = getProperty(property);
		return value == null ? "" : value;
	}

	boolean getBooleanProperty(SshProperty property) {
		// False for a missing value and for anything but "true" in any letter case.
		return Boolean.parseBoolean(getProperty(property));
	}

	void setProperty(SshProperty property, String value) {
		store.setProperty(prefix + property.getKey(), value);
		// Every single change is written out at once.
		store.save();
	}

	void removeProperty(SshProperty property) {
		store.setProperty(prefix + property.getKey(), null);
		store.save();
	}
}
