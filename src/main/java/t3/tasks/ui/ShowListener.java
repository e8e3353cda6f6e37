/*
 * Turns a widget selection into a show call on the dialog owner's panel, ignoring the event.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowListener extends SelectionAdapter {
	final DialogOwner owner;


	ShowListener(DialogOwner dialogOwner) {
		owner = dialogOwner;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.panel.show();
	}
}
