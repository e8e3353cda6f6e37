/*
 * Selection listener that refreshes its LocalTasksPanel on every selection by calling the panel's
 * refresh method.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class LocalTasksRefreshListener extends SelectionAdapter {
    final LocalTasksPanel owner;

	LocalTasksRefreshListener(LocalTasksPanel owner) {
        this.owner = owner;
    }

    @Override public void widgetSelected(SelectionEvent e) {
	    owner.refresh();
    }
}
