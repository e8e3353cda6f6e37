package t3.utils.common.placeholder;

/**
 * The placeholders a file name may hold for the time of a run.
 */
public enum FileNamePlaceholder {
	DATE("${date}"),
	TIME("${time}"),
	DATETIME("${datetime}");

	/**
	 * The literal text replaced in a file name, dollar sign and braces included.
	 */
	private final String key;

	FileNamePlaceholder(String key) {
		this.key = key;
	}

	/** The placeholder as written in a file name, e.g. "${date}". */
	public String getKey() {
		return key;
	}
}
