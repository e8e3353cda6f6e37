package app.eldanex.gui;

import java.util.List;

/**
 * The selected nodes of one type and what the whole selection allows.
 */
record NodeSelectionState(List<?> nodes, boolean allOfType, boolean singleConnection, boolean singleCollection,
		boolean noneRemote, boolean noneFlagged) {

	/**
	 * Empty when no node of this type is selected, even if nodes of other types are.
	 */
	boolean isEmpty() {
		return nodes.isEmpty();
	}

	/** Exactly one node, and nothing of another type selected. */
	boolean singleNode() {
		return nodes.size() == 1 && allOfType;
	}
}
