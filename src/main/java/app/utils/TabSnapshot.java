package app.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The saved state of one tab inside a tabbed panel, read back by key.
 */
public class TabSnapshot {

	private final Map<String, Object> values;

	@SuppressWarnings("unchecked")
	public TabSnapshot(Map values) {
		// Copied; null gives an empty snapshot. A HashMap keeps no order of the keys.
		this.values = values == null ? new HashMap<>() : new HashMap<>(values);
	}

	public Object get(String key) {
		return values.get(key);
	}
}
