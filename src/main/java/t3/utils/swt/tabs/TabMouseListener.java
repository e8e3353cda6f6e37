/*
 * Closes a tab on a middle-button press and toggles the window's maximized layout on a left double
 * click over a tab; both act only on a tab found under the pointer.
 */
package t3.utils.swt.tabs;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;

import app.eldanex.gui.AppWindow;

class TabMouseListener extends MouseAdapter {
	final DTabFolder folder;
	final TabFolderManager controller;

	TabMouseListener(TabFolderManager controller, DTabFolder folder) {
		this.controller = controller;
		this.folder = folder;
	}

	@Override
	public void mouseDown(MouseEvent e) {
		if (e.button == 2) {
			Point point = new Point(e.x, e.y);
			TabItem selection = folder.getItemAtPoint(point);
			// Both checks must pass before the tab is disposed; a press outside any tab finds null
			// and does nothing.
			if(selection != null && selection.getShowClose() && app.utils.CTabUtils.canCloseTab(selection)) {
				selection.dispose();
			}
		}
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		if(!controller.isMaximizeEnabled()) {
			return;
		}

		Point p = new Point(e.x, e.y);
		if(folder.getItemAtPoint(p) != null) {
			if(e.button == 1) {
				AppWindow.getInstance().getLayoutManager().toggleMaximized();
			}
		}
	}

}
