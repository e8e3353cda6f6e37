package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Restores the app window's layout when selected.
 * 
 *
 */
class ShowPanelListener extends SelectionAdapter {

	
	/**
	 * The menu builder that owns this listener.
	 */
	final CollectionMenuBuilder owner;
	
	/**
	 * Sole constructor.
	 * 
	 * @param builder - the menu builder that owns this listener.
	 */
	ShowPanelListener(CollectionMenuBuilder builder) {
		this.owner = builder;
	}
	
	/**
	 * See {@link ShowPanelListener}.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		// The app window is reached through the owning builder each time the item is selected.
		owner.appWindow.getLayoutHelper().reset();
	}
}
