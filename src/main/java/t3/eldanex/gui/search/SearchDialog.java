/*
 * Searches the documents in a scope of a MongoDB connection for a text and lists each matching
 * string value as a row. search reads the needle, clears the table and starts a BackgroundTask
 * that walks databases, collections and up to DOCUMENTS_PER_COLLECTION documents in each. collect
 * gives the matching path and value pairs of a document, and each pair reaches addHit on the UI
 * thread through Display.asyncExec. The cancelled flag, set when the shell is disposed, stops the
 * walk. The Search button stays disabled until the task posts its final status.
 */
package t3.eldanex.gui.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.BackgroundTask;
import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.swt.tabs.DTabFolder;

/**
 * File > Search in...: finds the documents of a server, a database or a collection that hold a
 * text in one of their values (any field, at any depth; case ignored). The documents of each
 * collection are read up to a limit, and the search stops after a number of hits. A double click
 * on a hit opens its collection.
 */
public class SearchDialog extends Dialog {

	/**
	 * Caps how many documents of each collection are read, through find().limit. Documents past
	 * the cap are never searched, so a hit in them is not found.
	 */
	private static final int DOCUMENTS_PER_COLLECTION = 10_000;
	/**
	 * Once this many rows are queued, the four nested loops break out one level at a time and the
	 * status reads 'The first 500 hits'.
	 */
	private static final int MAX_HITS = 500;

	private final MongoServerConnection connection;
	private final String database;
	private final String collection;
	private Text text;
	private Table hits;
	private Label status;
	private Button searchButton;
	/**
	 * The dispose listener writes this on the UI thread, and the background task reads it once per
	 * document; volatile makes the write visible to that thread.
	 */
	private volatile boolean cancelled;

	/** Opens the dialog on the scope: the whole server (database null), a database, or one collection. */
	public static void open(DTabFolder folder, MongoServerConnection connection, String database, String collection) {
		new SearchDialog(folder.getShell(), connection, database, collection).open();
	}

	SearchDialog(Shell parent, MongoServerConnection connection, String database, String collection) {
		super(parent);
		this.connection = connection;
		this.database = database;
		this.collection = collection;
		// RESIZE lets the table grow with the window, since its GridData grabs space both ways.
		// MODELESS leaves the main window usable while a search runs.
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MODELESS);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Search in " + scopeName());
		// Closing the dialog during a search makes the task return at its next document, without
		// posting a final status.
		shell.addDisposeListener(e -> cancelled = true);
	}

	private String scopeName() {
		// Title text for the scope: database 'shop' with collection 'orders' gives 'shop.orders',
		// and a null database means the whole server, shown by the connection name.
		if (database == null) return connection.getName();
		return collection == null ? database : database + "." + collection;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(3, false));
		new Label(area, SWT.NONE).setText("Find text:");
		text = new Text(area, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		searchButton = new Button(area, SWT.PUSH);
		searchButton.setText("Search");
		searchButton.addListener(SWT.Selection, e -> search());
		// Enter in the field searches only while the button is enabled, so a second search cannot
		// start before the running one has posted its status.
		text.addListener(SWT.DefaultSelection, e -> {
			if (searchButton.getEnabled()) search();
		});
		hits = new Table(area, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		tableData.widthHint = 700;
		tableData.heightHint = 300;
		hits.setLayoutData(tableData);
		hits.setHeaderVisible(true);
		// Column order matches the row arrays built in search (namespace, _id, field path, value);
		// openSelected reads index 0.
		for (String column : new String[] { "Collection", "_id", "Field", "Value" }) {
			TableColumn tc = new TableColumn(hits, SWT.LEFT);
			tc.setText(column);
			tc.setWidth(170);
		}
		hits.addListener(SWT.DefaultSelection, e -> openSelected());
		status = new Label(area, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.CLOSE_ID) close();
		else super.buttonPressed(buttonId);
	}

	private void search() {
		// The needle is lower-cased once here and collect lower-cases each value, which makes the
		// match ignore case. Input of only white space does nothing.
		String needle = text.getText().trim().toLowerCase();
		if (needle.isEmpty()) return;
		hits.removeAll();
		searchButton.setEnabled(false);
		status.setText("Searching...");
		Display display = getShell().getDisplay();
		new BackgroundTask(() -> {
			int found = 0;
			String message;
			try {
				for (String db : database == null ? connection.listDatabaseNames() : List.of(database)) {
					for (String coll : collection == null ? connection.getCollectionNames(db) : List.of(collection)) {
						// With a null collection, every collection of each database is visited in
						// the order the connection lists them, and each cursor is read lazily by
						// this loop.
						for (Document document : connection.getDatabase(db).getCollection(coll).find().limit(DOCUMENTS_PER_COLLECTION)) {
							if (cancelled) return;
							List<String[]> matches = new ArrayList<>();
							// Matches are gathered per document first, so each row can carry that
							// document's _id.
							collect(document, "", needle, matches);
							for (String[] match : matches) {
								String[] row = { db + "." + coll, String.valueOf(document.get("_id")), match[0], match[1] };
								// row is a new array on each pass, so the queued lambda keeps its
								// own values, and widgets are touched only on the UI thread.
								display.asyncExec(() -> addHit(row));
								// Counted when queued: with 499 found and a document holding three
								// matches, only the first is queued and found reaches 500.
								if (++found >= MAX_HITS) break;
							}
							if (found >= MAX_HITS) break;
						}
						if (found >= MAX_HITS) break;
					}
					if (found >= MAX_HITS) break;
				}
				// A count of 1 gives '1 hit' and 0 gives '0 hits'.
				message = found >= MAX_HITS ? "The first " + MAX_HITS + " hits" : found + (found == 1 ? " hit" : " hits");
			} catch (RuntimeException e) {
				Logger.warn(e, "Search failed");
				message = "The search failed: " + e.getMessage();
			}
			String done = message;
			display.asyncExec(() -> {
				// The dialog may have closed while the task ran, so nothing is written to disposed
				// widgets.
				if (status.isDisposed()) return;
				status.setText(done);
				searchButton.setEnabled(true);
			});
		}, "Search in").start();
	}

	/** Adds the paths and values of the string values (at any depth) that contain the text. */
	private static void collect(Object value, String path, String needle, List<String[]> matches) {
		// Recurses through embedded documents (any Map, org.bson.Document included) and arrays,
		// building dotted paths: {a:{b:['x','yes']}} with needle 'yes' gives 'a' then 'a.b' then
		// path 'a.b.1'.
		if (value instanceof Map<?, ?> map) {
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				collect(entry.getValue(), path.isEmpty() ? String.valueOf(entry.getKey()) : path + "." + entry.getKey(), needle, matches);
			}
		} else if (value instanceof List<?> list) {
			for (int i = 0; i < list.size(); i++) collect(list.get(i), path + "." + i, needle, matches);
		} else if (value != null && String.valueOf(value).toLowerCase().contains(needle)) {
			matches.add(new String[] { path, String.valueOf(value) });
		}
	}

	private void addHit(String[] row) {
		// Queued rows can still arrive after the dialog has closed.
		if (hits.isDisposed()) return;
		new TableItem(hits, SWT.NONE).setText(row);
	}

	private void openSelected() {
		TableItem[] selection = hits.getSelection();
		if (selection.length == 0) return;
		String namespace = selection[0].getText(0);
		// Splits at the first dot: MongoDB database names hold no dot but collection names may, so
		// 'shop.orders.archive' opens 'orders.archive' of 'shop'.
		int dot = namespace.indexOf('.');
		AppWindow.getInstance().openView(
				new ConnectionGroup(connection, namespace.substring(0, dot), namespace.substring(dot + 1), null), null);
	}
}
