/*
 * Drives SQL connection handling and SQL migration in the main window against two loopback SQL
 * servers, a MariaDB and a PostgreSQL one. Each test builds its SqlConnection through
 * connection(kind). The first two tests open a connection at the start and are aborted, not
 * failed, when the server cannot be reached. The connection-manager test fills the editor dialog
 * through nested onDialog handlers. The migration test creates each tab the way the New Task
 * dialog does and runs it through run(), which collects any dialogs as errors. All tests share one
 * window and one temporary home.
 */
package t3.utils.export.wizard;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.mongodb.client.MongoDatabase;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.SqlConnectionManager;
import app.utils.connman.ConnectionManagerWindow;
import app.veltavio.SqlFormat;
import t3.eldanex.gui.fromsql.MigrationFromSqlPanel;
import t3.eldanex.gui.tosql.MigrationToSqlPanel;
import t3.utils.export.wizard.sql.SqlImportPanel;
import t3.utils.gui.connection.SqlConnectionDialog;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;
import t3.veltavio.model.SqlConnection;

/**
 * SQL connections and SQL migration in the main window, against the MariaDB (127.0.0.1:13306) and
 * PostgreSQL (127.0.0.1:15432) of .ci/sql-servers: File > Manage SQL Connections makes a new SQL
 * connection in its editor, the migration tabs' Run copies a table into a collection and a
 * collection into a table, and a new SQL import given a saved SQL connection takes it as its source.
 */
class SqlMigrationInWindowTest {

	@TempDir
	static Path home;
	private static MongoServerConnection mongo;
	@BeforeAll
	static void start() {
		// One window for the class; the returned MongoDB connection seeds and reads the
		// collections of the migration test.
		mongo = startWindow(home, true);
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@AfterEach
	void end() {
		endTest();
	}

	@ParameterizedTest
	@ValueSource(strings = { "mariadb", "postgres" })
	void manageSqlConnectionsMakesANewConnectionThatOpens(String kind) throws Exception {
		// Opening and closing at once skips the test through open() when this server is
		// unreachable, before any UI is touched.
		SqlConnection expected = connection(kind);
		open(expected).close();

		// The editor handler is registered inside the manager handler, so it is in place before
		// "New connection" opens the editor.
		onDialog(s -> s.getData() instanceof ConnectionManagerWindow, manager -> {
			onDialog(s -> s.getData() instanceof SqlConnectionDialog, editor -> {
				// The editor's Text fields are addressed by position: name, host, port, database,
				// user and password.
				List<Text> texts = findAll(editor, Text.class);
				texts.get(0).setText(kind);
				// Selects the SQL format by ordinal, which assumes the combo lists the formats in
				// enum order.
				find(editor, Combo.class).select(expected.getSqlFormat().ordinal());
				texts.get(1).setText(expected.getHost());
				texts.get(2).setText(String.valueOf(expected.getPort()));
				texts.get(3).setText(expected.getDatabase());
				texts.get(4).setText(expected.getUserName());
				texts.get(5).setText(expected.getUserPassword().getPlainText());
				press(editor, "OK");
			});
			findAll(manager, ToolBar.class).stream().flatMap(b -> Arrays.stream(b.getItems()))
					.filter(i -> i.getText().replace("&", "").equals("New connection")).findFirst().orElseThrow()
					.notifyListeners(SWT.Selection, new Event());
			((ConnectionManagerWindow) manager.getData()).close();
		});
		// File > Manage SQL Connections (shown with the SQL import licence feature)
		window.getMongoApp().openSqlConnections();

		// The new connection is found by the name typed into the editor, which is the kind string.
		SqlConnection made = (SqlConnection) SqlConnectionManager.getInstance().getSqlConnectionList().stream()
				.filter(c -> c.getName().equals(kind)).findFirst().orElseThrow();
		// Equal JDBC URLs show that host, port, database and format were all taken from the
		// editor.
		assertEquals(expected.getJdbcUrl(), made.getJdbcUrl());
		try (Connection sql = made.open()) {
			// The catalog shows the connection reached the workbench_test database.
			assertEquals("workbench_test", sql.getCatalog());
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "mariadb", "postgres" })
	void theMigrationTabsRunBothWays(String kind) throws Exception {
		SqlConnection settings = connection(kind);
		try (Connection sql = open(settings); Statement s = sql.createStatement()) {
			// Both tables are dropped first, so a rerun starts from the same two rows.
			s.execute("DROP TABLE IF EXISTS migrated_in");
			s.execute("DROP TABLE IF EXISTS migrated_out");
			s.execute("CREATE TABLE migrated_in (id INTEGER, name VARCHAR(40))");
			s.execute("INSERT INTO migrated_in VALUES (1, 'Ada'), (2, 'Bob')");
		}
		// The connection gets a distinct name and is added to the manager, because the panels
		// below look it up by its id.
		settings.setName(kind + " migration");
		SqlConnectionManager.getInstance().add(settings);
		// The MongoDB side uses a database named after the kind and is cleared before each run.
		MongoDatabase database = mongo.getDatabase(kind);
		database.drop();
		database.getCollection("migrated_out").insertMany(List.of(new Document("_id", 1).append("item", "pen"),
				new Document("_id", 2).append("item", "ink")));

		// The tabs as the New Task dialog's SQL Migration opens them behind their licence check.
		DTabFolder folder = window.getTabFolder().getActiveFolder();
		TabItem fromTab = folder.getManager().newTab(folder, false);
		MigrationPanel fromSql = MigrationFromSqlPanel.create(folder, fromTab, local.getId(), null);
		fromTab.setControl(fromSql);
		folder.getManager().add(fromTab);
		// The fourth argument is the list of tables to copy, here the one created above.
		fromSql.setup(settings.getId(), local.getId(), kind, List.of("migrated_in"));
		assertEquals(List.of(), run(fromSql));
		// The SQL row with id 1 must arrive as a document holding its name column.
		assertEquals("Ada", database.getCollection("migrated_in").find(new Document("id", 1)).first().get("name"));

		TabItem toTab = folder.getManager().newTab(folder, false);
		MigrationPanel toSql = MigrationToSqlPanel.create(folder, toTab, mongo, List.of());
		toTab.setControl(toSql);
		folder.getManager().add(toTab);
		// Here the fourth argument lists the collections to copy into SQL.
		toSql.setup(settings.getId(), local.getId(), kind, List.of("migrated_out"));
		assertEquals(List.of(), run(toSql));
		try (Connection sql = open(settings); Statement s = sql.createStatement();
				ResultSet rows = s.executeQuery("SELECT item FROM migrated_out ORDER BY item")) {
			List<String> items = new ArrayList<>();
			while (rows.next()) {
				items.add(rows.getString(1));
			}
			assertEquals(List.of("ink", "pen"), items);
		}
	}

	@Test
	void aNewSqlImportGivenASavedSqlConnectionImportsFromIt() {
		SqlConnection settings = connection("postgres");
		settings.setName("import source");
		SqlConnectionManager.getInstance().add(settings);
		DTabFolder folder = window.getTabFolder().getActiveFolder();
		TabItem tab = folder.getManager().newTab(folder, false);
		SqlImportPanel panel = SqlImportPanel.create(folder, tab, settings, "shop", "customers");
		tab.setControl(panel);
		folder.getManager().add(tab);
		// The import spec must point at the saved connection by its id.
		assertEquals(settings.getId(), panel.toSpec().getSqlConnectionId());
	}

	/** Runs the tab's task as its Run does and waits for its end; the errors it showed. */
	private static List<String> run(MigrationPanel panel) {
		List<String> errors = new ArrayList<>();
		onDialog(s -> true, s -> {
			errors.add(s.getText() + ": " + String.join(" ", findAll(s, Label.class).stream().map(Label::getText).toList()));
			s.close();
		});
		panel.getController().run();
		waitFor(() -> findAll(panel, Label.class).stream().anyMatch(l -> l.getText().startsWith("Finished")) || !errors.isEmpty());
		return errors;
	}

	/** The saved SQL connection to the loopback server of the kind. */
	private static SqlConnection connection(String kind) {
		// createConnection(null) yields a fresh connection that is not yet in the manager's list;
		// callers add it themselves when a panel needs it.
		SqlConnection connection = (SqlConnection) SqlConnectionManager.getInstance().createConnection(null);
		// The kind string picks both the SQL format and the port: "mariadb" gives MYSQL and 13306,
		// any other kind gives POSTGRESQL and 15432.
		connection.setSqlFormat(kind.equals("mariadb") ? SqlFormat.MYSQL : SqlFormat.POSTGRESQL);
		connection.setHost("127.0.0.1");
		connection.setPort(kind.equals("mariadb") ? 13306 : 15432);
		connection.setDatabase("workbench_test");
		connection.setUserName("workbench");
		connection.setPassword("workbench".toCharArray(), true);
		return connection;
	}

	private static Connection open(SqlConnection connection) {
		try {
			return connection.open();
		} catch (SQLException e) {
			// Assumptions.abort throws, so the test is reported as aborted rather than failed; the
			// return only satisfies the compiler.
			Assumptions.abort("SQL server not reachable at " + connection.getJdbcUrl() + ": " + e.getMessage());
			return null;
		}
	}

	private static void press(Composite parent, String text) {
		// Strips "&" mnemonic markers before comparing, and throws when no button matches.
		findAll(parent, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(text)).findFirst().orElseThrow()
				.notifyListeners(SWT.Selection, new Event());
	}
}
