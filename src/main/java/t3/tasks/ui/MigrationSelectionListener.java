/*
 * Passes the migration type combo's current value, cast to TaskType, to selectMigration; a value
 * of another type fails the cast.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MigrationSelectionListener extends SelectionAdapter {
	final NewTaskDialog presenter;
	
	MigrationSelectionListener(NewTaskDialog presenter) {
		this.presenter = presenter;
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) {
		presenter.selectMigration((TaskType)presenter.migrationTypeCombo.getSelectedValue());
	}
}
