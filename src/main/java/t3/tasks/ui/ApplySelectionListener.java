/*
 * Forwards each selection on its widget to the panel's apply(); the event itself is ignored, so
 * any selection triggers it.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ApplySelectionListener extends SelectionAdapter {
	final LocalTasksPanel controller;

	ApplySelectionListener(LocalTasksPanel controller) {
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		controller.apply();
	}
}
