package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens filter details for the owner's collection in the current tab.
 */
class OpenDetailsListener extends SelectionAdapter {

	
	/**
	 * The menu builder that owns this listener.
	 */
	final MainMenuBuilder owner;
	
	/**
	 * Sole constructor.
	 * 
	 * @param builder
	 */
	OpenDetailsListener(MainMenuBuilder builder) {
		super();
		this.owner = builder;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		// The current tab folder and origin are read when the item is selected, not when the
		// listener is built.
		owner.view.getFilterHandler().openIntelliShell(
				
				owner.appWindow.getTabFolder().getCurrentInfo(),
				owner.collectionName);
	}
}
