/*
 * Turns a widget selection into a navigate call on the dialog owner's panel, ignoring the event
 * itself.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class NavigateListener extends SelectionAdapter {
	final DialogOwner owner;


	NavigateListener(DialogOwner dialogOwner) {
		owner = dialogOwner;
	}


	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.panel.navigate();
	}
}
