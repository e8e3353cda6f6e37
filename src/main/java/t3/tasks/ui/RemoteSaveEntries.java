package t3.tasks.ui;

import org.eclipse.swt.widgets.Menu;

/**
 * The remote-server entries of a task editor's save menu.
 */
final class RemoteSaveEntries {

	private RemoteSaveEntries() {
	}

	static void addItems(Menu saveMenu, NameSelector context) {
		// Only the remote entries; the menu's other items are not touched here.
		RemoteSaveMenu.addRemoteSaveMenuItem(saveMenu, context);
	}
}
