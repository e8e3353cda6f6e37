package t3.utils.sqlexport.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where a mapped field sits in a document: its names from the root.
 */
public final class FieldDescriptor {

	private final List<String> names;

	public FieldDescriptor(List<String> names) {
		// Copied, so later changes to the caller's list do not reach this descriptor.
		this.names = Collections.unmodifiableList(new ArrayList<>(names));
	}

	/** The names from the document root to the field. */
	public List<String> getNames() {
		return names;
	}

	/** The dotted path, e.g. {@code address.city}. */
	public String getPath() {
		return String.join(".", names);
	}

	/** The field's own name, "" for the root. */
	public String getName() {
		// The root descriptor has no names.
		return names.isEmpty() ? "" : names.get(names.size() - 1);
	}

	/** The descriptor of a field below this one. */
	public FieldDescriptor child(String name) {
		// A new list each time; this descriptor stays unchanged.
		List<String> path = new ArrayList<>(names);
		path.add(name);
		return new FieldDescriptor(path);
	}

	@Override
	public boolean equals(Object o) {
		// Equal when the name lists match element by element; hashCode follows the same list.
		return o instanceof FieldDescriptor other && names.equals(other.names);
	}

	@Override
	public int hashCode() {
		return names.hashCode();
	}

	@Override
	public String toString() {
		return getPath();
	}
}
