/*
 * Forwards each SWT widget selection to the owning aggregation editor's runAction, ignoring the
 * event's details.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ActionSelectionListener extends SelectionAdapter {
	final AggregationEditor owner;

	ActionSelectionListener(AggregationEditor obj) {
		owner = obj;
	}

	@Override
    public void widgetSelected(SelectionEvent event) {
		owner.runAction();
	}
}
