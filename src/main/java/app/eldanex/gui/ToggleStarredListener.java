/*
 * Selection listener that, on each selection, asks its AliasNoteMenuBuilder to toggle the starred
 * state of the item it was built with.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.connlist.ColorableItem;

class ToggleStarredListener extends SelectionAdapter {

	final ColorableItem item;
	final AliasNoteMenuBuilder handler;

	ToggleStarredListener(final AliasNoteMenuBuilder builder, final ColorableItem item) {
		this.handler = builder;
		this.item = item;
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		handler.toggleStarred(item);
	}
}
