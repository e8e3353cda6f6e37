/*
 * Selection listener that calls refresh on its TaskListView whenever the widget is selected.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshSelectionListener extends SelectionAdapter {
	final TaskListView owner;

	RefreshSelectionListener(TaskListView owner) {
		this.owner = owner;
	}

    @Override
	public void widgetSelected(SelectionEvent e) {
		owner.refresh();
	}
}
