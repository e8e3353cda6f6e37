package app.eldanex.gui;

import java.util.List;

import app.utils.connman.MongoServerConnection;

/**
 * A database to copy whose name is taken on the target: its name, the connection it comes from,
 * whether more databases follow in the same copy, and the target names already planned.
 */
record ConflictQuery(String name, MongoServerConnection sourceNode, boolean multiple, List<String> targetNames) {

	/**
	 * These getters return the same values as the record accessors name(), sourceNode(),
	 * multiple() and targetNames().
	 */
	String getName() {
		return name;
	}

	MongoServerConnection getSourceNode() {
		return sourceNode;
	}

	boolean isMultiple() {
		return multiple;
	}

	/**
	 * This returns the list held by the record itself, so changes to it are seen by every holder
	 * of this query.
	 */
	List<String> getTargetNames() {
		return targetNames;
	}
}
