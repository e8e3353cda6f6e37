/*
 * Has the repeat-interval panel recompute its controls whenever the attached widget is selected,
 * without looking at the event.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshListener extends SelectionAdapter {
	final RepeatIntervalComposite owner;


	RefreshListener(RepeatIntervalComposite dialogOwner) {
		owner = dialogOwner;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.updateControls();
	}
}
