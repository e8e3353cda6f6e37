/*
 * When selected, runs the Runnable given at construction. The SidebarToggleButton is stored with
 * it, but widgetSelected uses only the action.
 */
package t3.eldanex.gui.resources;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunActionListener extends SelectionAdapter {
	final SidebarToggleButton button;
	final Runnable action;
	RunActionListener(SidebarToggleButton inButton, Runnable inAction) {
		button = inButton;
		action = inAction;
	}
	@Override public void widgetSelected(SelectionEvent e) {
		action.run();
	}
}
