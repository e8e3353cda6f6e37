/*
 * Passes every selection event, unchanged, to the onSelect consumer of the EventHub it was built
 * with.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EventForwardListener extends SelectionAdapter {
	final EventHub hub;
	final TaskToolBar owner;
	EventForwardListener(TaskToolBar owner, EventHub hub) { 
		this.owner = owner; 
		this.hub = hub;
	}
	 
	@Override 
	public void widgetSelected(SelectionEvent e) {			
		hub.onSelect.accept(e);
	}
}
