package t3.eldanex.gui.resources;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/** A left click anywhere on the toggle button's strip runs its action. */
class ToggleMouseListener extends MouseAdapter {

	final SidebarToggleButton button;
	final Runnable action;

	ToggleMouseListener(SidebarToggleButton button, Runnable action) {
		this.button = button;
		this.action = action;
	}

	@Override
	public void mouseUp(MouseEvent e) {
		// Only the left button (1) counts. The button's state is not redrawn here.
		if (e.button == 1 && !button.isDisposed()) {
			action.run();
		}
	}
}
