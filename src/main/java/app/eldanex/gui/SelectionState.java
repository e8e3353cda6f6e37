/*
 * Immutable flags about a selection of indexes, computed elsewhere and read by the menus. Each
 * getter returns a constructor value unchanged. canHide and canMakeUnique both return noneFlagged,
 * so they always agree.
 */
package app.eldanex.gui;

import java.util.List;

import t3.utils.connlist.IndexNode;

/**
 * Summary of a selection of indexes.
 */
final class SelectionState {
	private final List<IndexNode> indexNodes;
	private final boolean editable;
	private final boolean single;
	private final boolean noneFlagged;
	private final boolean available;
	private final boolean idIndex;

	SelectionState(List<IndexNode> indexNodes, boolean editable, boolean single, boolean noneFlagged,
			boolean available, boolean idIndex) {
		this.indexNodes = indexNodes;
		this.editable = editable;
		this.single = single;
		this.noneFlagged = noneFlagged;
		this.available = available;
		this.idIndex = idIndex;
	}

	List<IndexNode> getIndexNodes() {
		return indexNodes;
	}

	boolean isEditable() {
		return editable;
	}

	boolean isSingle() {
		return single;
	}

	boolean isAvailable() {
		return available;
	}

	boolean hasIdIndex() {
		return idIndex;
	}

	/**
	 * Precondition: the list is not empty, since get(0) throws IndexOutOfBoundsException on an
	 * empty list; with several indexes it returns only the first.
	 */
	IndexNode getSingleIndex() {
		return indexNodes.get(0);
	}

	boolean canHide() {
		return noneFlagged;
	}

	boolean canMakeUnique() {
		return noneFlagged;
	}
}
