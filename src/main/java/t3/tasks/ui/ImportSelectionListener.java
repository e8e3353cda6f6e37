/*
 * Passes the import type combo's current value, cast to TaskType, to selectImport on each
 * selection.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ImportSelectionListener extends SelectionAdapter {
	final NewTaskDialog presenter;
	
	ImportSelectionListener(NewTaskDialog presenter) {
		this.presenter = presenter;
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) {
		// The value must be a TaskType or null, or the cast fails.
		presenter.selectImport((TaskType)presenter.importTypeCombo.getSelectedValue());
	}
}
