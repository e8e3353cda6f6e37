/*
 * Calls save() on the owner's controller for each selection; the controller is read through the
 * owner at click time.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SaveAsSelectionListener extends SelectionAdapter {
	final DialogOwner owner;
	
	SaveAsSelectionListener(DialogOwner owner) {
		this.owner = owner;
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) {
		owner.controller.save();
	}
}
