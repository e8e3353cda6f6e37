package app.eldanex.gui;

import java.util.List;

import app.utils.connman.Connection2;

/**
 * A database to copy whose name is taken on the target: its name, the connection it comes from,
 * whether more databases follow in the same copy, and the target names already planned.
 */
record ConflictQuery(String name, Connection2 sourceNode, boolean multiple, List<String> targetNames) {

	String getName() {
		return name;
	}

	Connection2 getSourceNode() {
		return sourceNode;
	}

	boolean isMultiple() {
		return multiple;
	}

	List<String> getTargetNames() {
		return targetNames;
	}
}
