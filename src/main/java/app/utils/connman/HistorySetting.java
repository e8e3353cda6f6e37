package app.utils.connman;

import org.apache.commons.lang3.StringUtils;

/**
 * Whether the queries run on a connection are recorded in its history ("CIhistorySetting"), and
 * the extra value stored with it ("CIhistorySettingExtension").
 */
public class HistorySetting {

	/** The recording choices; DEFAULT follows the global preference. */
	public enum Setting {
		DEFAULT, ENABLED, DISABLED
	}

	private Setting setting = Setting.DEFAULT;
	private String extension = "";

	public HistorySetting() {
	}

	/**
	 * Copies both the setting and the extension.
	 */
	public HistorySetting(HistorySetting other) {
		this.setting = other.setting;
		this.extension = other.extension;
	}

	/** The stored name of a Setting; DEFAULT for anything else. */
	public static HistorySetting parse(String value) {
		HistorySetting result = new HistorySetting();
		// The match ignores case and surrounding blanks, so " enabled " gives ENABLED. Null or
		// unknown text keeps DEFAULT, and the extension stays "".
		for (Setting s : Setting.values()) {
			if (s.name().equalsIgnoreCase(StringUtils.trimToEmpty(value))) {
				result.setting = s;
			}
		}
		return result;
	}

	public Setting getSetting() {
		return setting;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		// Null is stored as "", so getExtension never returns null.
		this.extension = StringUtils.defaultString(extension);
	}
}
