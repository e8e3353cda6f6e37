package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Refreshes its owner when selected.
 *
 */
class RefreshListener extends SelectionAdapter {

	
	/**
	 * the refreshable composite that owns this listener
	 */
	final RefreshableTab owner;
	
	/**
	 * Sole constructor.
	 * 
	 * @param cw the owner
	 */
	RefreshListener(final RefreshableTab cw) {
		owner = cw;
	}

	
	
	
	/**
	 * non-Javadoc - see {@link SelectionAdapter#widgetSelected(SelectionEvent)}
	 */
	@Override
	public void widgetSelected(final SelectionEvent e) {
		// Every selection triggers a full refresh of the owner; nothing is cached here.
		owner.refresh();
	}
}
