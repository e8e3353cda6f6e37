/*
 * Builds the pop-up menu for one tab, attached to that tab's folder. The close entries pass the
 * tab or folder to CTabUtils; the split entries first make the tab active, since dispatchSplit
 * moves the folder's selected tab into the new folder.
 */
package t3.utils.swt.tabs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.CTabUtils;

/**
 * The pop-up menu of a tab: close it, the others or those beside it (tabs without a close button
 * stay), split its folder, or move it into a window of its own.
 */
class TabContextMenu {

	private final Menu menu;

	TabContextMenu(TabFolderManager controller, TabItem tabItem) {
		menu = new Menu(tabItem.getFolder());

		MenuItem close = new MenuItem(menu, SWT.PUSH);
		close.setText("&Close");
		// Only a tab that shows a close button can be closed from here; the other close entries
		// stay enabled.
		close.setEnabled(tabItem.getShowClose());
		close.addListener(SWT.Selection, e -> CTabUtils.closeTab(tabItem));

		MenuItem closeOthers = new MenuItem(menu, SWT.PUSH);
		closeOthers.setText("Close &Others");
		closeOthers.addListener(SWT.Selection, e -> CTabUtils.closeOtherTabs(tabItem));

		MenuItem closeLeft = new MenuItem(menu, SWT.PUSH);
		closeLeft.setText("Close Tabs to the &Left");
		closeLeft.addListener(SWT.Selection, e -> CTabUtils.closeTabsBefore(tabItem));

		MenuItem closeRight = new MenuItem(menu, SWT.PUSH);
		closeRight.setText("Close Tabs to the &Right");
		closeRight.addSelectionListener(new TabCloseListener(this, tabItem));

		MenuItem closeAll = new MenuItem(menu, SWT.PUSH);
		closeAll.setText("Close &All");
		closeAll.addListener(SWT.Selection, e -> CTabUtils.closeAllTabs(tabItem.getFolder()));

		new MenuItem(menu, SWT.SEPARATOR);

		// Read once when the menu is built; a single-tab folder cannot be split.
		boolean canSplit = tabItem.getFolder().getItemCount() > 1;
		MenuItem splitVertically = new MenuItem(menu, SWT.PUSH);
		splitVertically.setText("Split &Vertically");
		splitVertically.setEnabled(canSplit);
		splitVertically.addListener(SWT.Selection, e -> {
			controller.activateItem(tabItem);
			// SWT.HORIZONTAL places the new folder to the right, so the divider between the two
			// folders runs vertically.
			controller.dispatchSplit(tabItem.getFolder(), SWT.HORIZONTAL);
		});

		MenuItem splitHorizontally = new MenuItem(menu, SWT.PUSH);
		splitHorizontally.setText("Split &Horizontally");
		splitHorizontally.setEnabled(canSplit);
		splitHorizontally.addListener(SWT.Selection, e -> {
			controller.activateItem(tabItem);
			controller.dispatchSplit(tabItem.getFolder(), SWT.VERTICAL);
		});

		MenuItem newWindow = new MenuItem(menu, SWT.PUSH);
		newWindow.setText("Move to New &Window");
		// A null location opens the window at the cursor.
		newWindow.addListener(SWT.Selection, e -> controller.detach(tabItem, null));
	}

	Menu getMenu() {
		return menu;
	}
}
