package app.utils.connman;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * The "Show details" / "Hide details" label of the progress dialog: shows or hides the step table.
 */
class DetailsToggleListener extends MouseAdapter {

	final ProgressTrackerDialog owner;

	DetailsToggleListener(ProgressTrackerDialog owner) {
		this.owner = owner;
	}

	@Override
	public void mouseUp(MouseEvent e) {
		// Toggles by the sash's current visibility, so the label always does the opposite of what
		// is shown.
		owner.setDetailsVisible(!owner.detailsSash.getVisible());
	}
}
