package app.eldanex.gui;

import t3.utils.swt.tabs.DTabFolder;

/** A migration tab to open: the window, the tab folder, its title and what runs when it opens (telemetry). */
record MigrationTabRequest(AppWindow getAppWindow, DTabFolder getInfo, String title, Runnable getOnOpen) {
}
