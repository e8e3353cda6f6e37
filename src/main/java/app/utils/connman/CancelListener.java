package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Cancel of the progress dialog: runs the close actions (which stop the operation) before the
 * dialog closes.
 */
class CancelListener extends SelectionAdapter {

	final ProgressTrackerDialog owner;

	CancelListener(ProgressTrackerDialog owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Runs every close action in list order. One that throws stops the rest.
		owner.closeActions.forEach(Runnable::run);
	}
}
