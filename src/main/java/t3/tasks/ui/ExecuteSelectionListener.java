/*
 * Calls execute() on the owner's controller for every selection, reading the controller through
 * the owner at click time.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ExecuteSelectionListener extends SelectionAdapter {
	final DialogOwner owner;
	
	ExecuteSelectionListener(DialogOwner owner) {
		this.owner = owner;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.controller.execute();
	}
}
