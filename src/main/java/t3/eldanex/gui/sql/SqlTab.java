/*
 * Shows a SQL editor and a results table in a tab tied to a MongoDB database or collection, and
 * runs the script over JDBC on one of the saved SQL connections. run takes the selected text or
 * the whole script, looks up the chosen connection in SqlConnectionManager and executes it on a
 * BackgroundTask. The rows of the last result go back to the UI thread, where showRows rebuilds
 * the table's columns and items. State carries the MongoDB target, the script and the SQL
 * connection id from getState to the restoring constructor, which builds the widgets through the
 * main constructor and then applies the saved values.
 */
package t3.eldanex.gui.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.BackgroundTask;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.SqlConnectionManager;
import t3.eldanex.gui.saved.QueryContext;
import t3.utils.export.wizard.ConnectionCombo;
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
 * The SQL tab, opened on a database or collection of a MongoDB connection: a SQL script that runs
 * through one of the saved SQL connections (Manage SQL Connections), with the rows of its last
 * statement below it. The tab's MongoDB target names the tab and is where a reopened tab goes.
 */
public class SqlTab extends ConnectionInfo {

	/** At most this many rows are shown. */
	private static final int MAX_ROWS = 1000;

	private final TabItem tabItem;
	private final ConnectionCombo sqlConnections;
	private final StyledText script;
	private final Table results;
	private final Label status;
	/**
	 * Fixed when the tab is made; they give the tab title and are written to the saved state.
	 */
	private final String databaseName;
	private final String collectionName;

	/** The saved state of a SQL tab: its MongoDB target, the SQL connection and the script. */
	public static class State extends CompositeBase {

		public State() {
		}

		State(Map map) {
			super(map);
		}

		@Override
		public String getType() {
			return "SqlTab";
		}

		@Override
		public Restorable createRestorable(CompositeKind kind) {
			// Hands this state to the restoring constructor, whose kind supplies the parent folder
			// and tab item.
			return new SqlTab(this, kind);
		}
	}

	public static SqlTab create(DTabFolder folder, int style, MongoServerConnection connection, String databaseName,
			String collectionName, AppWindow appWindow, TabItem tabItem) {
		SqlTab tab = new SqlTab(folder, style, tabItem, connection, databaseName, collectionName);
		tab.onCreated();
		tabItem.setControl(tab);
		return tab;
	}

	SqlTab(DTabFolder folder, int style, TabItem tabItem, MongoServerConnection connection, String databaseName,
			String collectionName) {
		// When restoring, the MongoDB connection is null here and restoreConnection attaches it
		// later.
		super(folder, style, connection);
		this.tabItem = tabItem;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 0).build());

		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayout(GridLayoutBuilder.create().columns(4).margins(5, 2).build());
		bar.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		ToolBar toolBar = new ToolBar(bar, SWT.FLAT | SWT.RIGHT);
		ToolItem run = new ToolItem(toolBar, SWT.PUSH);
		run.setText("Run");
		run.setImage(IconRegistry.getImage(IconKey.Run));
		run.addListener(SWT.Selection, e -> run());
		new Label(bar, SWT.NONE).setText("SQL connection:");
		sqlConnections = new ConnectionCombo(bar, true);
		status = new Label(bar, SWT.NONE);
		status.setLayoutData(GridDataBuilder.create().fill(true, false).build());

		SashForm sash = new SashForm(this, SWT.VERTICAL | SWT.SMOOTH);
		sash.setLayoutData(GridDataBuilder.create().fill(true, true).build());
		script = new StyledText(sash, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		results = new Table(sash, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		results.setHeaderVisible(true);
		results.setLinesVisible(true);
		// The script gets 40 percent of the height and the results 60.
		sash.setWeights(40, 60);

		if (tabItem != null && !tabItem.isDisposed()) {
			// The title uses the collection when there is one, else the database, e.g. 'SQL:
			// orders'.
			tabItem.setText("SQL: " + (collectionName != null ? collectionName : databaseName));
			tabItem.setImage(IconRegistry.getImage(IconKey.SQL));
		}
	}

	SqlTab(State state, CompositeKind kind) {
		this((DTabFolder) kind.get("parent"), SWT.NONE, (TabItem) kind.get("tabItem"), null,
				(String) state.get("database"), (String) state.get("collection"));
		setScript((String) state.get("script"));
		Object sqlConnection = state.get("sqlConnectionId");
		// The saved SQL connection is chosen again by its UUID.
		if (sqlConnection != null) sqlConnections.select(UUID.fromString(sqlConnection.toString()));
		prepareRestore();
		// Runs after prepareRestore, and the tab is enabled once the MongoDB connection is back.
		restoreConnection(state, connection -> setEnabled(true));
	}

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	@Override
	public String getCollectionName() {
		return collectionName;
	}

	public String getScript() {
		return script.getText();
	}

	public void setScript(String text) {
		script.setText(text == null ? "" : text);
	}

	/** Puts a saved query into the script: in place of the script, or after it. */
	public void setItem(QueryContext item, boolean replace) {
		if (item == null) return;
		String current = script.getText();
		// Appends on a new line unless replace is set or the script is blank: script 'SELECT 1'
		// and item 'SELECT 2' without replace give 'SELECT 1\nSELECT 2'.
		setScript(replace || current.isBlank() ? item.getText() : current + "\n" + item.getText());
	}

	/** Runs the selected part of the script, or all of it, on the chosen SQL connection. */
	public void run() {
		// A selection runs alone, so one statement of a longer script can be run.
		String sql = script.getSelectionCount() > 0 ? script.getSelectionText() : script.getText();
		UUID id = sqlConnections.getSelectedId();
		if (sql.isBlank()) return;
		if (id == null) {
			status.setText("Please choose a SQL connection.");
			return;
		}
		// Finds the descriptor by id among the saved SQL connections. An id no longer listed, or a
		// descriptor that is not a SqlConnection, makes run return without a message.
		ConnectionDescriptor entry = SqlConnectionManager.getInstance().getSqlConnectionList().stream()
				.filter(c -> id.equals(c.getId())).findFirst().orElse(null);
		if (!(entry instanceof t3.veltavio.model.SqlConnection sqlConnection)) return;
		status.setText("Running...");
		Display display = getDisplay();
		new BackgroundTask(() -> {
			List<String> columns = new ArrayList<>();
			List<String[]> rows = new ArrayList<>();
			String message;
			// Opening happens on the background thread so a slow connect does not block the UI;
			// try-with-resources closes the statement and then the connection, also on failure.
			try (Connection jdbc = sqlConnection.open(); Statement statement = jdbc.createStatement()) {
				// Caps each result set at MAX_ROWS rows, so a larger table is cut to 1000 rows.
				statement.setMaxRows(MAX_ROWS);
				boolean isResult = statement.execute(sql);
				// JDBC marks the end of all results by false from execute or getMoreResults
				// together with an update count of -1. A result set is given count 0 so that the
				// loop condition holds.
				int count = isResult ? 0 : statement.getUpdateCount();
				message = count + " row(s) changed";
				// Each pass handles one result of a script with several statements and clears the
				// previous rows, so only the last result is shown. A trailing update leaves an
				// empty table and its change count.
				while (isResult || count != -1) {
					columns.clear();
					rows.clear();
					if (isResult) {
						try (ResultSet resultSet = statement.getResultSet()) {
							ResultSetMetaData meta = resultSet.getMetaData();
							for (int i = 1; i <= meta.getColumnCount(); i++) columns.add(meta.getColumnLabel(i));
							while (resultSet.next()) {
								String[] row = new String[columns.size()];
								// JDBC columns are 1-based, and SQL NULL shows as the text 'null'
								// through String.valueOf.
								for (int i = 0; i < row.length; i++) row[i] = String.valueOf(resultSet.getObject(i + 1));
								rows.add(row);
							}
						}
						message = rows.size() + (rows.size() == 1 ? " row" : " rows");
					} else {
						message = count + " row(s) changed";
					}
					isResult = statement.getMoreResults();
					count = isResult ? 0 : statement.getUpdateCount();
				}
			} catch (SQLException e) {
				Logger.info(e, "SQL tab: the statement failed");
				message = "Error: " + e.getMessage();
			}
			String result = message;
			display.asyncExec(() -> {
				// The tab may have closed while the statement ran.
				if (isDisposed()) return;
				showRows(columns, rows);
				status.setText(result);
			});
		}, "SQL tab").start();
	}

	private void showRows(List<String> columns, List<String[]> rows) {
		// Redraw is off while columns are swapped, so the table repaints once.
		results.setRedraw(false);
		results.removeAll();
		// Old columns are disposed because each result can have different ones.
		for (TableColumn column : results.getColumns()) column.dispose();
		for (String name : columns) {
			TableColumn column = new TableColumn(results, SWT.LEFT);
			column.setText(name);
			column.setWidth(140);
		}
		for (String[] row : rows) new TableItem(results, SWT.NONE).setText(row);
		results.setRedraw(true);
	}

	@Override
	public CompositeBase getState() {
		State state = new State();
		// Ids are stored as strings, and a missing id stays null.
		UUID id = getConnectionUuid();
		state.put("connectionId", id == null ? null : id.toString());
		state.put("database", databaseName);
		state.put("collection", collectionName);
		state.put("script", script.getText());
		UUID sqlConnection = sqlConnections.getSelectedId();
		state.put("sqlConnectionId", sqlConnection == null ? null : sqlConnection.toString());
		return state;
	}
}
