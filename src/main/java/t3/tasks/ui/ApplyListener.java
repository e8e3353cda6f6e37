/*
 * Selection listener that calls apply on its LocalTasksPanel each time the widget is selected.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ApplyListener extends SelectionAdapter {
	final LocalTasksPanel owner;
	ApplyListener(LocalTasksPanel owner) {
		this.owner = owner;
	}

	@Override public void widgetSelected(SelectionEvent e) {
		owner.apply();
	}
}
