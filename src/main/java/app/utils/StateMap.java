package app.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The saved values of one item inside a larger saved state (one node of a tree, for instance): a
 * plain name-to-value map that is read and written by name and stored as a map.
 */
public final class StateMap {

	private final Map<String, Object> values;

	@SuppressWarnings("unchecked")
	public StateMap(Map values) {
		// Copied, so later changes to the given map do not reach this state; null starts empty.
		// Keys are not checked to be strings.
		this.values = values == null ? new LinkedHashMap<>() : new LinkedHashMap<>(values);
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	public void setValue(String name, Object value) {
		values.put(name, value);
	}

	public Map<String, Object> toMap() {
		// A copy: changing it does not change this state.
		return new LinkedHashMap<>(values);
	}
}
