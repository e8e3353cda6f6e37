/*
 * Maps each drop-down label of the alternate option to the value sent to the server; callers get
 * copies of the map, and hasAlternate tests a server value against it.
 */
package t3.eldanex.gui.options.collation;

import java.util.LinkedHashMap;
import java.util.Map;

/** The values a collation's "alternate" option takes. */
public final class CollationAlternates {

	private static final Map<String, String> VALUES = new LinkedHashMap<>();

	static {
		// Null means the option is left out; without the null check in hasAlternate,
		// containsValue(null) would be true because of this entry.
		VALUES.put("Default", null);
		VALUES.put("non-ignorable", "non-ignorable");
		VALUES.put("shifted", "shifted");
	}

	private CollationAlternates() {
	}

	public static Map<String, String> getAlternateMapForDropdown() {
		return new LinkedHashMap<>(VALUES);
	}

	public static boolean hasAlternate(String value) {
		return value != null && VALUES.containsValue(value);
	}
}
