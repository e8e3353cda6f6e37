package t3.utils.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The arguments a {@link Restorable} is built with, by name: the live objects (parent widget,
 * owner, callbacks) that a saved state cannot hold. Created from name/value pairs:
 * {@code new CompositeKind("parent", parent, "style", SWT.NONE)}.
 */
public class CompositeKind {

	private final Map<String, Object> values = new LinkedHashMap<>();

	public CompositeKind(Object... namesAndValues) {
		// An odd count would leave the last name without a value.
		if (namesAndValues.length % 2 != 0)
			throw new IllegalArgumentException("Names and values must come in pairs");
		// Names must be Strings, else ClassCastException; a repeated name keeps its last value but
		// its first position.
		for (int i = 0; i < namesAndValues.length; i += 2)
			values.put((String) namesAndValues[i], namesAndValues[i + 1]);
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	public Object get(String name) {
		return values.get(name);
	}

	public Object getArg(String name) {
		return values.get(name);
	}

	public Object getProperty(String name) {
		return values.get(name);
	}

	public CompositeKind put(String name, Object value) {
		values.put(name, value);
		return this;
	}

	public boolean containsKey(String name) {
		return values.containsKey(name);
	}

	public Map<String, Object> toMap() {
		// Read-only, but a view: later put calls show through it.
		return Collections.unmodifiableMap(values);
	}

	@Override
	public String toString() {
		// Only the names, not the values.
		return values.keySet().toString();
	}
}
