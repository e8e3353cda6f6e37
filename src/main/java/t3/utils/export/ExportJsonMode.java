package t3.utils.export;

/**
 * The JSON forms documents can be shown, copied and exported in. The legacy mongo shell and
 * mongosh forms keep the BSON types as shell constructors, the simple form only those a plain
 * number or string would lose, pure JSON drops them, and the mongoexport forms write MongoDB
 * Extended JSON (relaxed, and canonical for the strict form).
 */
public enum ExportJsonMode {
	JSON_MONGO_SHELL("mongo shell", "Mongo Shell (legacy)"),
	JSON_MONGOSH("mongosh", "mongosh"),
	JSON_SIMPLE_MULTILINE("simple", "Simple JSON (multiline)"),
	JSON_PURE_MULTILINE("Pure JSON", "Pure JSON (multiline)"),
	JSON_MONGOEXPORT("mongoexport", "mongoexport (Relaxed Extended JSON)"),
	JSON_MONGOEXPORT_STRICT("mongoexport strict", "mongoexport (Canonical Extended JSON)");

	/**
	 * value is the short name, e.g. "mongosh"; userFriendlyString is what the user sees.
	 */
	private final String value;
	public final String userFriendlyString;

	ExportJsonMode(String value, String userFriendlyString) {
		this.value = value;
		this.userFriendlyString = userFriendlyString;
	}

	public String value() {
		return value;
	}
}
