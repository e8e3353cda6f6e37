/*
 * Runs the owning transform panel's third action on each widget selection, ignoring the event's
 * details.
 */
package t3.eldanex.gui.model2;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ThirdActionSelectionListener extends SelectionAdapter {

	final TransformPanel owner;
	
	ThirdActionSelectionListener(TransformPanel owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		
		owner.performThirdAction();
		
	}
}
