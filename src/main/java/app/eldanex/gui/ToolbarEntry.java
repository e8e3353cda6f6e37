/*
 * Holds one toolbar entry's id, item supplier and position and visibility flags, plus the two
 * ToolItems made for it; order and every flag except fixedPosition stay mutable.
 */
package app.eldanex.gui;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.ToolItem;

class ToolbarEntry {
	int order;

	final String id;
	final Supplier itemSupplier;
	final boolean fixedPosition;

	boolean selected;
	boolean hidden;

	ToolItem primaryItem;
	ToolItem secondaryItem;

	ToolbarEntry(final String id, final Supplier itemSupplier, final boolean fixedPosition, final boolean selected) {
		this.id = id;
		this.itemSupplier = itemSupplier;
		this.fixedPosition = fixedPosition;
		this.selected = selected;
	}

	public String getId() {
		return id;
	}
}
