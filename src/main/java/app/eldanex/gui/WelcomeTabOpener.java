package app.eldanex.gui;

import org.eclipse.swt.SWTError;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.welcome.WelcomeTab;
import t3.eldanex.mongodb.app.ApplicationRunner;
import app.utils.PermissionChecker;
import app.utils.connman.MongoConnectionManager;
import t3.utils.crypto.KeyStoreType;
import t3.utils.crypto.MasterKey;
import t3.utils.settings.SessionSettings;
import t3.utils.swt.tabs.TabItem;
import t3.utils.swt.tabs.DTabFolder;

/**
 * Opens the Welcome Tab when eligible to do so.
 */
final class WelcomeTabOpener {

	private final AppWindow appWindow;

	WelcomeTabOpener(AppWindow appWindow) {
		this.appWindow = appWindow;
	}

	/**
	 * The welcome tab shows only when it has not been seen, the default key store is in use and
	 * there are no stored connections.
	 */
	void openOnStartup() {
		boolean showWelcome = !SessionSettings.getInstance().isWelcomeSeen()
				&& MasterKey.getInstance().getKeyStoreType() == KeyStoreType.DefaultKeyStore
				&& MongoConnectionManager.getInstance().getConnectionStore().isEmpty();
		boolean restricted = PermissionChecker.getInstance().isRestricted();

		if (!showWelcome || restricted) {
			activateAppWindow();
		} else {
			// A successful open ends startup here; a creation failure falls back to window
			// activation.
			if (openWelcomeTab()) {
				activateAppWindow();
			}
		}
		// Restricted users still mark the welcome as handled, so it is not offered again.
		if (showWelcome && restricted) {
			appWindow.getMongoApp().onWelcomeSkipped();
			WelcomeTab.markHandled();
		}
	}

	/**
	 * Shows the quickstart (the welcome tab). Forced (Help > Quickstart) it opens whether or not it
	 * was seen before; otherwise it opens only as it does at startup.
	 */
	void showQuickstart(boolean force) {
		if (force) {
			openWelcomeTab();
		} else {
			openOnStartup();
		}
	}

	private void activateAppWindow() {
		appWindow.resetTabs(true);
		// The layout is reset only when it is not fixed and its version differs.
		if (!SessionSettings.getInstance().isLayoutFixed()
				&& ApplicationRunner.getLayoutVersion() != appWindow.getLayoutManager().getLayoutVersion()) {
			appWindow.getLayoutManager().resetLayout();
		}
	}

	/**
	 * Returns true when the tab could not be created, false once it is shown; an existing tab is
	 * reused.
	 */
	private boolean openWelcomeTab() {
		ApplicationRunner.syncSessionState();
		DTabFolder tabInfo = appWindow.getTabFolder().getActiveFolder();
		TabItem tabItem = WelcomeTab.getOpenTabItem();
		WelcomeTab tab;
		if (tabItem == null) {
			try {
				tab = WelcomeTab.create(tabInfo);
				tabItem = tabInfo.getTabFactory().createTab(tabInfo, false);
				tabItem.setShowClose(true);
				tabItem.setText("Welcome to Data Manager");
				// The welcome tab has the window to itself: the operations pane stays hidden.
				appWindow.getLayoutManager().setOperationsVisible(false);
			} catch (SWTError e) {
				Logger.error(e, "Welcome Tab cannot be created");
				// The SWT error is logged and startup carries on without the tab.
				return true;
			}
		} else {
			tab = (WelcomeTab) tabItem.getContent();
		}
		tabItem.setControl(tab);
		tabInfo.setSelection(tabItem);
		tab.setFocus();
		return false;
	}
}
