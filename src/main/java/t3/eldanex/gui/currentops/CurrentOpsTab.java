/*
 * Lists the server's running operations in a document view, narrowed by the tab's database and
 * collection and by three check boxes, each of which re-runs refresh. refresh hands a
 * CurrentOpsFetcher to the controller, and a completion task then clears the view and shows either
 * the rows or the error text. The Kill menu item reads the operation id from the selected entry's
 * label and asks for confirmation. It runs killOp on the admin database in a background thread,
 * then refreshes on the UI thread. The inherited busy flag turns away a refresh while one is still
 * running.
 */
package t3.eldanex.gui.currentops;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.eldanex.gui.AppWindow;
import app.utils.BackgroundTask;
import app.utils.CurrentOpQuery;
import app.utils.DocumentQueryResult;
import app.utils.connman.MongoServerConnection;
import app.utils.docsview.CollectionFeatures;
import app.utils.docsview.CurrentOpsFetcher;
import t3.eldanex.gui.tabs.AbstractDocumentTab;
import t3.utils.document.DocumentAttribute;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.tasks.base.AbstractTask;

/**
 * Tab listing the operations the server runs (currentOp), those of one database or collection when
 * the tab was opened on one, optionally only active ones, only those waiting for a lock, and with
 * or without the user's own. A selected operation can be killed (killOp).
 */
public final class CurrentOpsTab extends AbstractDocumentTab {

	private final Button activeOnly;
	private final Button waitingForLock;
	private final Button includeOwnOps;

	public static CurrentOpsTab create(Composite parent, AppWindow appWindow, MongoServerConnection connection, String database, String collection) {
		return new CurrentOpsTab(parent, appWindow, connection, database, collection);
	}

	private CurrentOpsTab(Composite parent, AppWindow appWindow, MongoServerConnection connection, String database, String collection) {
		super(parent, appWindow, connection);
		// These are set before any refresh, because buildFilter reads them.
		this.database = database;
		this.collection = collection;
		statusLabel.setText("Current Operations");

		// The filter row shares the status label's parent and is moved directly below the label.
		Composite filters = new Composite(statusLabel.getParent(), SWT.NONE);
		filters.setLayout(GridLayoutBuilder.create().columns(3).margins(0, 0).build());
		filters.moveBelow(statusLabel);
		activeOnly = filterButton(filters, "Active operations only");
		waitingForLock = filterButton(filters, "Waiting for a lock only");
		includeOwnOps = filterButton(filters, "Include my own operations");
		// setSelection sends no Selection event, so turning this on does not trigger a refresh
		// during construction.
		includeOwnOps.setSelection(true);
	}

	private Button filterButton(Composite parent, String text) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		// Every toggle queries again; while a fetch is running, refresh only shows the busy
		// message.
		button.addListener(SWT.Selection, e -> refresh());
		return button;
	}

	/** The currentOp filter the tab's options and target give; null for all operations. */
	CurrentOpQuery buildFilter() {
		CurrentOpQuery filter = new CurrentOpQuery();
		// Blank names count as no target. With database "shop" and no boxes checked, the filter
		// carries only the database.
		boolean any = false;
		if (database != null && !database.isBlank()) {
			filter.setDatabase(database);
			any = true;
		}
		if (collection != null && !collection.isBlank()) {
			filter.setCollection(collection);
			any = true;
		}
		// The own-operations box is not part of this filter; refresh passes it to the fetcher
		// separately.
		if (activeOnly.getSelection()) {
			filter.setActive(true);
			any = true;
		}
		if (waitingForLock.getSelection()) {
			filter.setWaitingForLock(true);
			any = true;
		}
		return any ? filter : null;
	}

	@Override
	public void refresh() {
		if (busy) {
			MessageDialogs.showInfo(getShell(), "Busy", "Previous operation still running!");
			return;
		}

		// The fetcher fills result and the one-slot error array. The completion task reads them
		// afterwards; a non-null error wins over the rows.
		DocumentQueryResult result = new DocumentQueryResult();
		String[] error = new String[1];
		controller.run(new CurrentOpsFetcher(controller, getConnection(), buildFilter(), includeOwnOps.getSelection(), database, error, result, null),
				new AbstractTask() {
					@Override
					public void run() {
						// The view is cleared before either outcome, so rows from the previous
						// fetch never stay next to an error.
						resetView();
						if (error[0] != null) {
							showError("Current Operations", error[0]);
						} else {
							showResultSet(result, false);
						}
					}
				}, this);
		startStatus("Reading current operations", true, false);
	}

	@Override
	protected void showMenu(Menu menu, CollectionFeatures features) {
		super.showMenu(menu, features);

		new MenuItem(menu, SWT.SEPARATOR);
		MenuItem kill = new ActionMenuItem(menu, SWT.PUSH);
		kill.setText("Kill Operation");
		// This only greys the item out. killSelectedOperation checks the selection again itself.
		kill.setEnabled(viewPane.getSelectedDocument() != null);
		kill.addListener(SWT.Selection, e -> killSelectedOperation());
	}

	private void killSelectedOperation() {
		DocumentAttribute selected = viewPane.getSelectedDocument();
		Object opid = selected == null ? null : opidOf(selected.getName());
		if (opid == null) {
			return;
		}
		if (!MessageDialogs.confirmYesNo(getShell(), "Kill Operation", "Do you want to kill operation " + opid + "?")) {
			return;
		}
		// The connection is read on the UI thread before the worker thread starts.
		MongoServerConnection connection = getConnection();
		new BackgroundTask(() -> {
			try {
				// opid goes into the command as parsed: an Integer, a Long, or the raw text for a
				// mongos id.
				connection.getDatabase("admin").runCommand(new Document("killOp", 1).append("op", opid));
			} catch (RuntimeException e) {
				// On failure the error is reported and no refresh follows.
				showFailure("Kill Operation", e);
				return;
			}
			// refresh reads the check boxes and widgets, so it is posted back to the UI thread.
			asyncExecOnUiThread(this::refresh);
		}, "KillOp " + opid).start();
	}

	/**
	 * The operation id in an entry's label, "(3) {1234 desc}": a number on a mongod, a text such as
	 * "shard01:1234" on a mongos; null when the label holds none.
	 */
	static Object opidOf(String label) {
		// A null label, or one without '{', gives no id.
		int start = label == null ? -1 : label.indexOf('{');
		if (start < 0) {
			return null;
		}
		String rest = label.substring(start + 1);
		int end = 0;
		// The id ends at the first space, at '}', or at the end of the label: "(3) {1234 desc}"
		// yields "1234".
		while (end < rest.length() && rest.charAt(end) != ' ' && rest.charAt(end) != '}') {
			end++;
		}
		String opid = rest.substring(0, end);
		// The text "null" means the entry has no id.
		if (opid.isEmpty() || opid.equals("null")) {
			return null;
		}
		// Integer is tried first and Long second: "3000000000" becomes a Long, and "shard01:1234"
		// falls through as text.
		try {
			return Integer.valueOf(opid);
		} catch (NumberFormatException notInt) {
			try {
				return Long.valueOf(opid);
			} catch (NumberFormatException notNumber) {
				return opid;
			}
		}
	}
}
