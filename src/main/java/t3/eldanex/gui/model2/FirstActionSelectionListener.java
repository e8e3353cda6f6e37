/*
 * Runs the owning transform panel's first action each time the widget it is attached to is
 * selected, ignoring the event's details.
 */
package t3.eldanex.gui.model2;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class FirstActionSelectionListener extends SelectionAdapter {

	final TransformPanel owner;

	FirstActionSelectionListener(TransformPanel owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.performFirstAction();
	}
}
