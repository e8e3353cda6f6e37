package t3.utils.gui.connection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;

/**
 * Lets Return and Escape in the dialog area reach the dialog (its default button, or closing it),
 * also from controls that would keep these keys for themselves.
 */
class TraverseHandler implements TraverseListener {
	final AutoSizedDialog dialog;

	TraverseHandler(AutoSizedDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void keyTraversed(TraverseEvent e) {
		if (e.detail == SWT.TRAVERSE_RETURN || e.detail == SWT.TRAVERSE_ESCAPE) {
			// Only Return and Escape are let through to the dialog. Other traversals keep the
			// control's own decision.
			e.doit = true;
		}
	}
}
