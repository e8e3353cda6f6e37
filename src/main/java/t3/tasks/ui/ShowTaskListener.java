/*
 * Turns a widget selection into a showTask call on the dialog owner's panel, ignoring the event.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowTaskListener extends SelectionAdapter {
	final DialogOwner owner;

	ShowTaskListener(DialogOwner dialogOwner) {
		owner = dialogOwner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.panel.showTask();
	}
}
