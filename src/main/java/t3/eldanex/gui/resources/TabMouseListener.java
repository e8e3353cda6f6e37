package t3.eldanex.gui.resources;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/** A left click on a sidebar tab runs its action; the tab then shows its new state. */
class TabMouseListener extends MouseAdapter {

	final SidebarItemBase item;
	final Runnable action;

	TabMouseListener(SidebarItemBase item, Runnable action) {
		this.item = item;
		this.action = action;
	}

	@Override
	public void mouseUp(MouseEvent e) {
		if (e.button != 1 || item.isDisposed()) {
			return;
		}
		action.run();
		if (!item.isDisposed()) {
			item.refreshState();
		}
	}
}
