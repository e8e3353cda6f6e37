package app.utils.connman;

import com.mongodb.ReadPreference;

/**
 * Read preference of a connection. Stored and shown in the connection-string spelling
 * ("secondaryPreferred"), which is also what the shell reports.
 */
public enum ReadPreferenceMode {
	PRIMARY("primary"),
	PRIMARY_PREFERRED("primaryPreferred"),
	SECONDARY("secondary"),
	SECONDARY_PREFERRED("secondaryPreferred"),
	NEAREST("nearest");

	public static final ReadPreferenceMode DEFAULT = PRIMARY;

	private final String uriString;

	ReadPreferenceMode(String uriString) {
		this.uriString = uriString;
	}

	/**
	 * Accepts the connection-string spelling or the constant name, ignoring case; anything else
	 * (including null) gives DEFAULT.
	 */
	public static ReadPreferenceMode fromString(String value) {
		if (value != null) {
			for (ReadPreferenceMode mode : values()) {
				// The input is trimmed first: " Secondary_Preferred " matches by constant name,
				// "secondarypreferred" by spelling.
				if (mode.uriString.equalsIgnoreCase(value.trim()) || mode.name().equalsIgnoreCase(value.trim())) {
					return mode;
				}
			}
		}
		return DEFAULT;
	}

	public String toUriString() {
		return uriString;
	}

	public ReadPreference toReadPreference() {
		// Passes the connection-string spelling, which ReadPreference.valueOf accepts.
		return ReadPreference.valueOf(uriString);
	}

	@Override
	public String toString() {
		// Gives the spelling, not the constant name, so what is shown and stored reads
		// "secondaryPreferred".
		return uriString;
	}
}
