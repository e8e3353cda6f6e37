/*
 * On each selection, stops the panel held by its DialogOwner by calling that panel's stop method.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class StopListener extends SelectionAdapter {
	final DialogOwner owner;

	StopListener(DialogOwner owner) {
		this.owner = owner;
	}

    @Override
	public void widgetSelected(SelectionEvent e) {
		owner.panel.stop();
	}
}
