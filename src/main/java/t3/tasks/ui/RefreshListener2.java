package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Refreshes the local tasks panel on selection.
 */
class RefreshListener2 extends SelectionAdapter {
    final LocalTasksPanel owner;

	RefreshListener2(LocalTasksPanel owner) {
        this.owner = owner;
    }

    @Override public void widgetSelected(SelectionEvent e) {
	    owner.refresh();
    }
}
