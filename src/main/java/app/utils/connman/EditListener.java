package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Edit connection" of a failed connect: closes the progress dialog and opens the connection in
 * its editor.
 */
class EditListener extends SelectionAdapter {

	/**
	 * The dialog this button belongs to. It is final, so it is fixed for the listener's life.
	 */
	final ProgressTrackerDialog owner;

	EditListener(ProgressTrackerDialog owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.closeAndEdit();
	}
}
