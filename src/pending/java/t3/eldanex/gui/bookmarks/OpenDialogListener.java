/*
 * Opens a new QueryDialog on the menu entry's shell each time the entry is selected, and does
 * nothing while that shell is null.
 */
package t3.eldanex.gui.bookmarks;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.share.queries.dialog.QueryDialog;

class OpenDialogListener extends SelectionAdapter
{
	final MenuEntry host;

	OpenDialogListener(MenuEntry menuEntry) {
		host = menuEntry;
	}
	@Override
	public void widgetSelected(SelectionEvent e) {
		if (host.shell != null)
			new QueryDialog(host.shell).open();
	}
}
