/*
 * Keeps the toolbar's two buttons in step with the viewer's selection. When a selection is
 * required, both buttons follow whether anything is selected; otherwise only the action button is
 * enabled, and refreshState runs in either case.
 */
package t3.eldanex.gui.model2;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionStateListener extends SelectionAdapter {
	
		final ToolbarPanel owner;
	SelectionStateListener(ToolbarPanel owner) {
		super();
		this.owner = owner;
	}
	
	

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (owner.isSelectionRequired()) {
			IStructuredSelection sel = owner.viewer
					.getStructuredSelection();
			owner.selectionButton.setEnabled(sel.isEmpty() == false);
			owner.actionButton.setEnabled(sel.isEmpty() == false);
		} else {
			owner.selectionButton.setEnabled(false);
			owner.actionButton.setEnabled(true);
		}
		owner.refreshState();
	}

}
