/*
 * On each selection, calls showPanel on the panel held by its DialogOwner, reading that field at
 * event time.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowPanelListener extends SelectionAdapter {
	final DialogOwner owner;

	ShowPanelListener(DialogOwner owner) {
		this.owner = owner;
	}

    @Override
	public void widgetSelected(SelectionEvent e) {
		owner.panel.showPanel();
	}
}
