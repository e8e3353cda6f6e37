package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * OK of the progress dialog (enabled once the operation finished or failed): runs the close
 * actions before the dialog closes.
 */
class OkListener extends SelectionAdapter {

	final ProgressTrackerDialog owner;

	OkListener(ProgressTrackerDialog owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Runs every close action in list order; an exception from one stops the ones after it.
		owner.closeActions.forEach(Runnable::run);
	}
}
