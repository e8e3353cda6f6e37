package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Recomputes the hint value of its owner when selected.
 *
 */
class ResetListener extends SelectionAdapter {

	
	
	final IndexHintComposite2 owner;

	/**
	 * Sole constructor.
	 * 
	 * @param tu the owner
	 */
	ResetListener(final IndexHintComposite2 tu) {
		owner = tu;
	}

	/**
	 * Recomputes the hint value, marks the state changed and notifies listeners.
	 */
	@Override
	public void widgetSelected(final SelectionEvent e) {
		// The order matters: the hint value is recomputed before the state is marked changed and
		// listeners are notified, so they see the new value.
		owner.computeHintValue();
		owner.stateChanged();
		owner.fireChanged();
	}
}
