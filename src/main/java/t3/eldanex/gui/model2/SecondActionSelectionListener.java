/*
 * Runs the owning transform panel's second action on each widget selection, ignoring the event's
 * details.
 */
package t3.eldanex.gui.model2;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SecondActionSelectionListener extends SelectionAdapter {


	final TransformPanel owner;
	
	SecondActionSelectionListener(TransformPanel owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.performSecondAction();

	}
}
