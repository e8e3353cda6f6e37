/*
 * Maps each drop-down label of the caseFirst option to its server value; the getter hands out
 * copies and hasCaseFirst tests a value against the map.
 */
package t3.eldanex.gui.options.collation;

import java.util.LinkedHashMap;
import java.util.Map;

/** The values a collation's "caseFirst" option takes. */
public final class CollationCaseFirst {

	private static final Map<String, String> VALUES = new LinkedHashMap<>();

	static {
		// Null leaves the option unset; hasCaseFirst(null) is false only because it checks for
		// null before containsValue.
		VALUES.put("Default", null);
		VALUES.put("upper", "upper");
		VALUES.put("lower", "lower");
		VALUES.put("off", "off");
	}

	private CollationCaseFirst() {
	}

	public static Map<String, String> getCaseFirstMapForDropdown() {
		return new LinkedHashMap<>(VALUES);
	}

	public static boolean hasCaseFirst(String value) {
		return value != null && VALUES.containsValue(value);
	}
}
