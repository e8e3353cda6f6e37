package t3.eldanex.gui.welcome;

import org.eclipse.swt.SWTError;

import app.eldanex.gui.QuickStartPanel;
import app.utils.DocLinks;
import app.utils.PermissionChecker;
import t3.utils.settings.SessionSettings;
import t3.utils.state.CompositeBase;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The welcome tab of a first start (and of Help > Quickstart): how to connect and where to read
 * on. Its links open in the system's browser. Only one is open at a time.
 */
public class WelcomeTab extends QuickStartPanel {

	/**
	 * Only the most recent welcome tab is kept; getOpenTabItem goes by this.
	 */
	private static WelcomeTab open;

	/**
	 * @throws SWTError when the system has no browser component
	 */
	public static WelcomeTab create(DTabFolder folder) throws SWTError {
		// If the constructor throws SWTError (no browser), markHandled is not reached and the tab
		// still counts as unseen.
		WelcomeTab tab = new WelcomeTab(folder);
		markHandled();
		return tab;
	}

	/** The tab item of the open welcome tab, or null. */
	public static TabItem getOpenTabItem() {
		// A disposed tab counts as not open, even before its dispose listener clears the field.
		return open == null || open.isDisposed() ? null : open.getTabItem();
	}

	/** The welcome tab counts as seen: it no longer opens by itself at start. */
	public static void markHandled() {
		SessionSettings.getInstance().setWelcomeSeen(true);
	}

	WelcomeTab(DTabFolder folder) throws SWTError {
		super(folder);
		setTabName("Welcome");
		open = this;
		// Clears the field only if it is still this tab, so closing an older tab does not forget a
		// newer one.
		addDisposeListener(e -> {
			if (open == this) open = null;
		});
		browser.setText(page());
	}

	private static String page() {
		String app = PermissionChecker.getAppName();
		return "<html><body style='font-family:sans-serif;margin:40px'>"
				+ "<h1>Welcome to " + app + "</h1>"
				+ "<p>To start, connect to a MongoDB server: choose <b>Connect</b> in the toolbar (or File &gt; Connect...),"
				+ " add a connection with its connection string or server address, and open it. Its databases and"
				+ " collections appear in the connection tree on the left; double-click a collection to open it.</p>"
				+ "<p><a href='" + DocLinks.GETTING_STARTED.getUrl() + "'>Getting started</a> &middot; "
				+ "<a href='" + DocLinks.KNOWLEDGE_BASE.getUrl() + "'>Knowledge base</a></p>"
				+ "</body></html>";
	}

	/** The welcome tab is not restored with the session. */
	@Override
	public boolean isSavedOnExit() {
		// Kept consistent with getState, which gives no state to save.
		return false;
	}

	@Override
	public CompositeBase getState() {
		return null;
	}
}
