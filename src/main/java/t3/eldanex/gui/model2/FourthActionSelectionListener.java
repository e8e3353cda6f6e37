/*
 * On each widget selection, calls the owning transform panel's performSecondAction and ignores the
 * event's details.
 */
package t3.eldanex.gui.model2;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class FourthActionSelectionListener extends SelectionAdapter {

	final TransformPanel owner;
	
	FourthActionSelectionListener(TransformPanel owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		
		owner.performSecondAction();
		
	}
}
