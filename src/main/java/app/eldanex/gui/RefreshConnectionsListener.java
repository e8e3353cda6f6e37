package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionListener that calls {@code refreshConnections()} on the target
 * when a user selects the respective menu item.
 */
class RefreshConnectionsListener extends SelectionAdapter{
	final ConnectionTreeBase target;

	/**
	 * Fixed at construction, so one listener always refreshes the same tree.
	 */
	RefreshConnectionsListener(final ConnectionTreeBase target) {
		this.target = target;
	}

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // Runs on every selection of the item; the event itself is not read.
        target.refreshConnections();
    }
}
