package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;

import app.utils.connman.MongoServerConnection;
import t3.utils.state.CompositeBase;
import t3.utils.swt.tabs.TabItem;

/**
 * A documents tab whose results are only read and refreshed (a view's documents): the tab loads
 * its contents when it is first shown, and gives its saved state from {@link #createState()}.
 */
public abstract class RefreshableTab extends ActivatableTool {

	protected RefreshableTab(Composite parent, AppWindow appWindow, MongoServerConnection connection, TabItem tab,
			String database, String collection) {
		super(parent, appWindow, connection, tab, database, collection);
	}

	/** The documents are read the first time the tab is shown (unless they were read already). */
	protected void loadContents() {
		// Only sets a flag; nothing is read here. With autoQuery off, or a result already shown,
		// no load is scheduled.
		needsLoad = autoQuery && !resultShown;
	}

	/** Runs the query again; from a timer (off the UI thread) the query runs on the UI thread. */
	public void refresh(boolean fromUiThread) {
		// A disposed tab is never refreshed, on either path.
		if (isDisposed()) {
			return;
		}
		if (fromUiThread) {
			refresh();
		} else {
			// SWT widgets may only be touched on the UI thread; the tab may be disposed before the
			// queued run, hence the second check.
			getDisplay().asyncExec(() -> {
				if (!isDisposed()) {
					refresh();
				}
			});
		}
	}

	/** The state to save with the session. */
	public abstract CompositeBase createState();

	@Override
	public CompositeBase getState() {
		// Each call builds a fresh state object.
		return createState();
	}
}
