/*
 * Calls stopTask() on the toolbar's task context on each selection, reading the context through
 * the toolbar at click time.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PanelSelectionListener extends SelectionAdapter {
	final TaskToolBar panel;
	
	PanelSelectionListener(TaskToolBar panel) {
		this.panel = panel;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		panel.taskContext.stopTask();
	}
}
