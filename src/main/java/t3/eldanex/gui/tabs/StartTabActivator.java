package t3.eldanex.gui.tabs;

import t3.utils.swt.tabs.DTabFolder;

/**
 * The first active tab of the main window's tab area once the window is set up.
 */
public final class StartTabActivator {

	private StartTabActivator() {
	}

	/**
	 * Makes the folder's tab that holds the focus (else its first tab) the active one, so that the
	 * tab area and those that follow its active tab start from the tab the start left open.
	 */
	public static void initialize(DTabFolder folder) {
		// A null or disposed folder is ignored.
		if (folder != null && !folder.isDisposed()) {
			folder.focusActiveItem();
		}
	}
}
