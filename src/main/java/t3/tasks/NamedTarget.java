package t3.tasks;

import t3.model.DataTarget;

/**
 * A data target given only by names: the name of its parent (empty when it has none) and its own.
 */
public class NamedTarget implements DataTarget {

	private final String parentName;
	private final String name;

	public NamedTarget(String parentName, String name) {
		// Null becomes empty, so getPath never adds a separator for a missing parent.
		this.parentName = parentName == null ? "" : parentName;
		this.name = name == null ? "" : name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DataTarget getParent() {
		// The parent gets an empty parent of its own; for a top-level target this gives a target
		// with an empty name and path.
		return new NamedTarget("", parentName);
	}

	@Override
	public String getPath() {
		return parentName.isEmpty() ? name : parentName + "/" + name;
	}
}
