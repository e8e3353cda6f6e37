/*
 * On selection, opens the dialog of the tab folder manager for the tab's shell, then passes the
 * dialog's result to the app window's closeTabs.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.swt.tabs.TabFolderManager;

class OpenConnectionDialogListener extends SelectionAdapter
{
	final RefreshableTab tab;

	OpenConnectionDialogListener(RefreshableTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		final var cManager = TabFolderManager.forShell(tab.getShell());
		final var ci = cManager.openDialog();
		AppWindow.getInstance().closeTabs(ci);
	}
}
