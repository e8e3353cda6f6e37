/*
 * Selection handler that calls its owning progress dialog's copyFailureToClipboard each time the
 * widget is selected.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CopyFailureListener extends SelectionAdapter {

	final ProgressTrackerDialog owner;

	CopyFailureListener(ProgressTrackerDialog owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {

		owner.copyFailureToClipboard();
	}
}
