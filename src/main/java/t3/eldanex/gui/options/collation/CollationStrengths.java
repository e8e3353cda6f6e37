/*
 * Maps each strength label to its level, 1 to 5, or to null for the server default; callers get
 * copies of the map, and hasStrength accepts only those five levels.
 */
package t3.eldanex.gui.options.collation;

import java.util.LinkedHashMap;
import java.util.Map;

/** The comparison levels of a collation (strength 1 to 5). */
public final class CollationStrengths {

	private static final Map<String, Integer> STRENGTHS = new LinkedHashMap<>();

	static {
		// Null leaves strength unset; without the null check in hasStrength, containsValue(null)
		// would be true here.
		STRENGTHS.put("Default", null);
		STRENGTHS.put("Primary (1)", 1);
		STRENGTHS.put("Secondary (2)", 2);
		STRENGTHS.put("Tertiary (3)", 3);
		STRENGTHS.put("Quaternary (4)", 4);
		STRENGTHS.put("Identical (5)", 5);
	}

	private CollationStrengths() {
	}

	public static Map<String, Integer> getStrengthMapForDropDownOptions() {
		// A new LinkedHashMap keeps the labels in order from Primary to Identical, and callers may
		// change it without touching STRENGTHS.
		return new LinkedHashMap<>(STRENGTHS);
	}

	public static boolean hasStrength(Integer strength) {
		return strength != null && STRENGTHS.containsValue(strength);
	}
}
