/*
 * Tells the NewTaskDialog that export was chosen by calling selectExport() on each selection; the
 * event is not inspected.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ExportSelectionListener extends SelectionAdapter {
	final NewTaskDialog presenter;
	
	ExportSelectionListener(NewTaskDialog presenter) {
		this.presenter = presenter;
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) {
		presenter.selectExport();
	}
}
