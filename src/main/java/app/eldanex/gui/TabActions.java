package app.eldanex.gui;

import java.util.ArrayList;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Shell;

import app.utils.CTabUtils;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabFolderManager;

/** Closes tabs of the main window: the active tab of a folder, all tabs of a folder, or of a window. */
final class TabActions {

	private TabActions() {
	}

	/** Closes all tabs of the window's folders; stops when the user keeps a tab with unsaved work. */
	static void closeShell(Shell shell) {
		TabFolderManager tabs = TabFolderManager.forShell(shell);
		if (tabs == null) return;
		// Loops over a copy, so closing tabs cannot disturb the iteration if it changes the
		// registry.
		for (DTabFolder folder : new ArrayList<>(tabs.getFolderRegistry())) {
			// Folders of other windows are skipped. A false result from closeAllTabs leaves the
			// remaining folders open.
			if (!folder.isDisposed() && folder.getShell() == shell && !CTabUtils.closeAllTabs(folder)) return;
		}
	}

	static void closeTab(AppWindow appWindow, DTabFolder folder) {
		if (folder == null || folder.isDisposed()) return;
		CTabItem selected = folder.getSelection();
		// A folder with no selected tab is left as it is.
		if (selected != null) CTabUtils.closeTab(selected);
	}

	static void closeTabs(AppWindow appWindow, DTabFolder folder) {
		if (folder == null || folder.isDisposed()) return;
		CTabUtils.closeAllTabs(folder);
	}
}
