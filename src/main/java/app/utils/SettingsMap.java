package app.utils;

import java.util.Map;

/**
 * A view of stored values by key; changes write through to the map it wraps.
 */
public class SettingsMap {

	private final Map<String, Object> map;

	public SettingsMap(Map<String, Object> map) {
		// Not copied: the caller's map and this view see each other's changes.
		this.map = map;
	}

	public Object get(String key) {
		return map.get(key);
	}

	public void put(String key, Object value) {
		map.put(key, value);
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public Map<String, Object> asMap() {
		return map;
	}
}
