/*
 * On selection, opens a SQL tab in the current view for the owner's collection name, both read
 * from the MainMenuBuilder when the event fires.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class WidgetSelectionListener extends SelectionAdapter {

	final MainMenuBuilder owner;
	
	WidgetSelectionListener(MainMenuBuilder owner) {
		this.owner = owner;
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) {
		owner.view.getFilterHandler().openSqlTabInCurrent(owner.collectionName);
	}
}
