package app.utils;

/**
 * The text an enum constant is stored as: its name, or "" for none.
 */
public final class EnumStrings {

	private EnumStrings() {
	}

	public static String toText(Enum<?> value) {
		// Null becomes the empty text, never the text "null".
		return value == null ? "" : value.name();
	}
}
