/*
 * Builds a tab where the user writes map, reduce and optional finalize JavaScript, plus JSON
 * query, sort and scope. These are sent as one mapReduce command with inline output to the tab's
 * database, and each result document is printed as a line of JSON. The command is built from the
 * widgets on the UI thread and run on a BackgroundTask; its text and a count or error come back
 * through asyncExec. The nested State holds the keys getState writes, and its createRestorable
 * rebuilds the tab through the restoring constructor, which fills the widgets first and then
 * reconnects.
 */
package t3.eldanex.gui.mapreduce;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.bson.types.Code;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.BackgroundTask;
import app.utils.connman.MongoServerConnection;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The Map-Reduce tab of a collection: the map, reduce and finalize functions, the query, sort and
 * scope (JSON), run on the server as a mapReduce command with inline output; the output documents
 * are shown below.
 */
public class MapReduceTab extends ConnectionInfo {

	/**
	 * May be null; the constructor then leaves the title and icon alone.
	 */
	private final TabItem tabItem;
	private final String databaseName;
	private final String collectionName;
	private final StyledText map;
	private final StyledText reduce;
	private final StyledText finalizer;
	private final Text query;
	private final Text sort;
	private final Text scope;
	private final StyledText output;
	private final Label status;

	/** The saved state of a Map-Reduce tab: its collection, functions and options. */
	public static class State extends CompositeBase {

		public State() {
		}

		State(Map map) {
			super(map);
		}

		@Override
		public String getType() {
			return "MapReduceTab";
		}

		/**
		 * Rebuilds a tab from these values through the restoring constructor, which takes the
		 * parent folder and tab item from the kind.
		 */
		@Override
		public Restorable createRestorable(CompositeKind kind) {
			return new MapReduceTab(this, kind);
		}
	}

	/**
	 * Null query, sort or scope become empty text, so that option stays out of the command until
	 * something is typed. The tab becomes the item's control only after onCreated has run.
	 */
	public static MapReduceTab create(DTabFolder folder, AppWindow appWindow, MongoServerConnection connection, String databaseName,
			String collectionName, String query, String sort, String scope, TabItem tabItem) {
		MapReduceTab tab = new MapReduceTab(folder, tabItem, connection, databaseName, collectionName);
		tab.query.setText(query == null ? "" : query);
		tab.sort.setText(sort == null ? "" : sort);
		tab.scope.setText(scope == null ? "" : scope);
		tab.onCreated();
		tabItem.setControl(tab);
		return tab;
	}

	/**
	 * Lays out three rows: a bar with Execute and the status label, a six-column row of three
	 * label/text pairs, and a vertical sash. The sash holds the three function editors side by
	 * side above the read-only output, split evenly. The connection may be null, as the restoring
	 * constructor passes it.
	 */
	MapReduceTab(DTabFolder folder, TabItem tabItem, MongoServerConnection connection, String databaseName, String collectionName) {
		super(folder, SWT.NONE, connection);
		this.tabItem = tabItem;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 0).build());

		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayout(GridLayoutBuilder.create().columns(2).margins(5, 2).build());
		bar.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		ToolBar toolBar = new ToolBar(bar, SWT.FLAT | SWT.RIGHT);
		ToolItem run = new ToolItem(toolBar, SWT.PUSH);
		run.setText("Execute");
		run.setImage(IconRegistry.getImage(IconKey.Run));
		run.addListener(SWT.Selection, e -> execute());
		status = new Label(bar, SWT.NONE);
		status.setLayoutData(GridDataBuilder.create().fill(true, false).build());

		Composite options = new Composite(this, SWT.NONE);
		options.setLayout(GridLayoutBuilder.create().columns(6).margins(5, 2).build());
		options.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		query = option(options, "Query:");
		sort = option(options, "Sort:");
		scope = option(options, "Scope:");

		SashForm sash = new SashForm(this, SWT.VERTICAL | SWT.SMOOTH);
		sash.setLayoutData(GridDataBuilder.create().fill(true, true).build());
		SashForm functions = new SashForm(sash, SWT.HORIZONTAL | SWT.SMOOTH);
		// The defaults emit 1 per document under its _id and sum the values per key, so with
		// unique _id values every result carries 1. The finalize editor starts empty and is then
		// left out of the command.
		map = function(functions, "function () {\n  emit(this._id, 1);\n}");
		reduce = function(functions, "function (key, values) {\n  return Array.sum(values);\n}");
		finalizer = function(functions, "");
		output = new StyledText(sash, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		sash.setWeights(50, 50);

		// Title and icon are set only on a live item.
		if (tabItem != null && !tabItem.isDisposed()) {
			tabItem.setText("Map-Reduce: " + collectionName);
			tabItem.setImage(IconRegistry.getImage(IconKey.MapReduceColor));
		}
	}

	/**
	 * The connection starts as null. The widgets are filled first from the keys getState writes,
	 * then the connection is restored, and the callback enables the tab once it is back.
	 */
	MapReduceTab(State state, CompositeKind kind) {
		this((DTabFolder) kind.get("parent"), (TabItem) kind.get("tabItem"), null, (String) state.get("database"),
				(String) state.get("collection"));
		for (Object[] field : new Object[][] { { map, "map" }, { reduce, "reduce" }, { finalizer, "finalize" } }) {
			((StyledText) field[0]).setText(String.valueOf(state.get((String) field[1])));
		}
		for (Object[] field : new Object[][] { { query, "query" }, { sort, "sort" }, { scope, "scope" } }) {
			((Text) field[0]).setText(String.valueOf(state.get((String) field[1])));
		}
		prepareRestore();
		restoreConnection(state, connection -> setEnabled(true));
	}

	/**
	 * Adds a label and a grabbing text to the six-column row, so each call fills two cells; the
	 * '{}' hint shows while the text is empty.
	 */
	private static Text option(Composite parent, String label) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		text.setMessage("{}");
		return text;
	}

	private static StyledText function(Composite parent, String text) {
		StyledText editor = new StyledText(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		editor.setText(text);
		return editor;
	}

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	@Override
	public String getCollectionName() {
		return collectionName;
	}

	/**
	 * Blank or whitespace-only text gives null, so execute leaves that option out. Anything else
	 * goes to Document.parse, which throws a runtime exception on text that is not a JSON
	 * document.
	 */
	private static Document json(Text text) {
		String value = text.getText().trim();
		return value.isEmpty() ? null : Document.parse(value);
	}

	/** Runs the mapReduce command in the background and shows its output documents. */
	public void execute() {
		// Without a connection nothing is sent and the status keeps its old text.
		MongoServerConnection connection = getConnection();
		if (connection == null) return;
		Document command;
		// All widget text is read here on the UI thread, before the background task starts, since
		// SWT widgets may only be touched on that thread.
		try {
			command = new Document("mapReduce", collectionName).append("map", new Code(map.getText()))
					.append("reduce", new Code(reduce.getText())).append("out", new Document("inline", 1));
			if (!finalizer.getText().isBlank()) command.append("finalize", new Code(finalizer.getText()));
			Document filter = json(query);
			if (filter != null) command.append("query", filter);
			Document order = json(sort);
			if (order != null) command.append("sort", order);
			Document variables = json(scope);
			if (variables != null) command.append("scope", variables);
		} catch (RuntimeException e) {
			status.setText("Query, sort and scope must be JSON documents: " + e.getMessage());
			return;
		}
		status.setText("Running...");
		// Taken now because getDisplay is a widget call; the background thread uses it only for
		// asyncExec.
		Display display = getDisplay();
		new BackgroundTask(() -> {
			String text;
			String message;
			try {
				Document result = connection.getDatabase(databaseName).runCommand(command);
				// A missing results field gives an empty list, shown as "0 documents". Each
				// document becomes one line, so 2 results print 2 lines and "2 documents", while 1
				// gives "1 document".
				List<Document> documents = result.getList("results", Document.class, List.of());
				StringBuilder out = new StringBuilder();
				for (Document document : documents) out.append(document.toJson()).append('\n');
				text = out.toString();
				message = documents.size() + (documents.size() == 1 ? " document" : " documents");
			} catch (RuntimeException e) {
				// A failure is logged, the output is cleared and the message goes to the status.
				Logger.info(e, "Map-Reduce failed");
				text = "";
				message = "Error: " + e.getMessage();
			}
			// Copied into effectively final locals so the UI lambda can use them.
			String shown = text;
			String result = message;
			display.asyncExec(() -> {
				// The tab may have been closed while the command ran.
				if (isDisposed()) return;
				output.setText(shown);
				status.setText(result);
			});
		}, "Map-Reduce").start();
	}

	@Override
	public CompositeBase getState() {
		// Writes every key the restoring constructor reads, plus the connection id as text, or
		// null when there is no connection UUID.
		State state = new State();
		UUID id = getConnectionUuid();
		state.put("connectionId", id == null ? null : id.toString());
		state.put("database", databaseName);
		state.put("collection", collectionName);
		state.put("map", map.getText());
		state.put("reduce", reduce.getText());
		state.put("finalize", finalizer.getText());
		state.put("query", query.getText());
		state.put("sort", sort.getText());
		state.put("scope", scope.getText());
		return state;
	}
}
