package t3.eldanex.gui.json;

/**
 * Notices of the JSON view that the user sees until they dismiss them, each kept as a preference.
 */
public enum JsonViewNotice {
	/** The pure JSON format was chosen: MongoDB types are left out of the text. */
	PURE_JSON_FORMAT_SELECTED("pureJsonFormatSelected");

	/**
	 * The preference key under which the dismissal is kept; changing it shows the notice again.
	 */
	private final String key;

	JsonViewNotice(String key) {
		this.key = key;
	}

	/** The preference key. */
	public String key() {
		return key;
	}
}
