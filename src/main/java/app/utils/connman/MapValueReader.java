package app.utils.connman;

import java.util.List;
import java.util.Map;

/**
 * Reads values out of parsed JSON (maps and lists) along a path of keys and list indexes; what is
 * missing reads as an empty string or false.
 */
final class MapValueReader {

	private MapValueReader() {
	}

	/** The value at the path (keys for maps, Integer indexes for lists), or null. */
	static Object getValue(Object root, Object... path) {
		Object current = root;
		for (Object step : path) {
			if (current instanceof Map<?, ?> map) {
				// Steps are turned into strings for maps, so an Integer step 0 looks up the key
				// "0".
				current = map.get(String.valueOf(step));
			} else if (current instanceof List<?> list && step instanceof Integer index) {
				// An index out of range reads as null, not as an exception.
				current = index >= 0 && index < list.size() ? list.get(index) : null;
			} else {
				// Stepping into null or a scalar, or using a non-Integer step on a list, gives
				// null.
				return null;
			}
		}
		return current;
	}

	/** The text at the path; "" when missing. */
	static String getString(Object root, Object... path) {
		Object value = getValue(root, path);
		return value == null ? "" : String.valueOf(value);
	}

	/** The flag at the path: true, or the text "true"; false when missing. */
	static boolean getBoolean(Object root, Object... path) {
		Object value = getValue(root, path);
		// Null becomes "null" and parses as false; only the text "true", in any case, gives true.
		return value instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(value));
	}
}
