/*
 * Selection listener that, on each selection, calls selectDataMasking on its NewTaskDialog and
 * does nothing else.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearListener extends SelectionAdapter {
	final NewTaskDialog owner;
	ClearListener(NewTaskDialog owner) {
		this.owner = owner;
	}

    @Override
	public void widgetSelected(SelectionEvent e) {
		owner.selectDataMasking();
	}
}
