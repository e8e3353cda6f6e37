/*
 * Maps each drop-down label of the maxVariable option to its server value; callers get copies of
 * the map, and hasMaxVariable tests a value against it.
 */
package t3.eldanex.gui.options.collation;

import java.util.LinkedHashMap;
import java.util.Map;

/** The values a collation's "maxVariable" option takes. */
public final class CollationMaxVariables {

	private static final Map<String, String> VALUES = new LinkedHashMap<>();

	static {
		// Null leaves the option unset; the null check in hasMaxVariable keeps "Default" from
		// counting as a value.
		VALUES.put("Default", null);
		VALUES.put("punct", "punct");
		VALUES.put("space", "space");
	}

	private CollationMaxVariables() {
	}

	public static Map<String, String> getMaxVariableMapForDropDown() {
		return new LinkedHashMap<>(VALUES);
	}

	public static boolean hasMaxVariable(String value) {
		return value != null && VALUES.containsValue(value);
	}
}
