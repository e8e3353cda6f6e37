/*
 * Drives the tree view (DragHost) and the table view (TableResultsView) on a real SWT shell over
 * orders held by an in-process MongoServer. The server is seeded once with 30 documents, and the
 * first page, sorted by _id, is fetched once through DocsController. The highlight test reads its
 * own notes collection the same way; the other tests wrap the shared page in a new
 * DocumentContainer each time. Each test gets its own shell, loads a view and calls pump so queued
 * UI work has run before it asserts. The expansion and layout tests dispose one view and build a
 * second over the same results to check what carries over.
 */
package app.utils.docsview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.DocumentQueryResult;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import app.utils.hex.MongoConverter;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.model.ServerEntry;
import t3.utils.document.DocumentContainer;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.query.find.FindQuery;
import utils.docsview.tableview.DocsTableColumn;

/**
 * The tree and table views of the collection tab showing a page read through
 * {@link DocsController} from the MongoDB stand-in: rows and nested fields, table columns for
 * embedded fields and added columns, find in results, and the tree's expansion state kept across
 * views of the same results.
 */
class DocumentViewsTest {

	/**
	 * Static, so one temporary directory serves the whole class; startServer points user.home at
	 * it so anything written under the home directory stays out of the real one.
	 */
	@TempDir
	static Path home;

	private static MongoServer server;
	private static MongoServerConnection connection;
	private static DocumentQueryResult page;

	private Display display;
	private Shell shell;

	@BeforeAll
	static void startServer() throws Exception {
		// Set first, before any connection or view exists, so code that reads the home directory
		// later sees the temporary one.
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("views");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		settings.setServerSelectionTimeoutMs(3000);
		connection = MongoClientBuilder.getInstance().build(settings);
		List<Document> docs = new ArrayList<>();
		for (int i = 0; i < 30; i++) {
			// Every third document (i % 3 == 0) gets item pen and the rest get ink, so ids 0, 3,
			// ..., 27 are pens; qty equals the _id, and the embedded size and the two-element tags
			// array feed the table tests.
			docs.add(new Document("_id", i).append("item", i % 3 == 0 ? "pen" : "ink").append("qty", i)
					.append("size", new Document("h", i).append("uom", "cm")).append("tags", List.of("a", "b")));
		}
		connection.getDatabase("shop").getCollection("orders").insertMany(docs);
		page = firstPage("orders");
	}

	/** The first page of the collection, sorted by _id, as the controller queries it. */
	private static DocumentQueryResult firstPage(String collection) throws InterruptedException {
		// The recording view from the controller tests receives what the controller delivers, and
		// nextResult hands that result back.
		DocsControllerTest.RecordingView view = new DocsControllerTest.RecordingView();
		RequestHandle request = new RequestHandle();
		view.setCurrentRequest(request);
		new DocsController(null).query(connection,
				FindQuery.create(connection, "shop", collection).withFilterAndSort(new Document(), new Document("_id", 1)),
				10, 100, 1000, view, request, false);
		return view.nextResult();
	}

	@AfterAll
	static void stopServer() throws Exception {
		connection.close();
		server.shutdownNow();
	}

	@BeforeEach
	void openShell() {
		// Display.getDefault gives the same display on this thread to every test; only the shell
		// is per test, and disposing it in closeShell also disposes the views built on it.
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(900, 600);
	}

	@AfterEach
	void closeShell() {
		shell.dispose();
	}

	/**
	 * Each call makes a new container over the same page documents, so the two views in the
	 * expansion test each get their own container with equal results.
	 */
	private DocumentContainer container() {
		DocumentContainer container = DocumentContainer.create(connection, "shop", "orders");
		container.setDocuments(page.getDocuments());
		return container;
	}

	/**
	 * readAndDispatch returns false once no event is pending, so this runs everything queued,
	 * including asyncExec work, without ever sleeping; tests call it before asserting on widgets.
	 */
	private void pump() {
		while (display.readAndDispatch()) {
			// drain
		}
	}

	private DragHost tree() {
		DragHost tree = new DragHost(shell, DocsQueryType.DEFAULT, new Handler(), new MongoConverter(), false, false, false);
		shell.layout(true, true);
		shell.open();
		return tree;
	}

	@Test
	void treeShowsThePageWithNestedFields() {
		DragHost tree = tree();
		tree.setDocuments(container());
		pump();
		assertEquals(10, tree.getTree().getItemCount());
		TreeItem first = tree.getTree().getItem(0);
		assertTrue(first.getText(0).contains("0"), first.getText(0));
		// Expanding one level creates the first document's child items, which the loop then reads.
		tree.getViewer().expandToLevel(first.getData(), 1);
		pump();
		List<String> keys = new ArrayList<>();
		for (TreeItem child : first.getItems()) {
			keys.add(child.getText(0));
		}
		assertEquals(List.of("_id", "item", "qty", "size", "tags"), keys);
		// The second child is the item field; its value column is compared with quotes removed, so
		// the check holds whether or not strings are shown quoted.
		assertEquals("pen", first.getItem(1).getText(1).replace("\"", ""));
	}

	@Test
	void findMarksAndSelectsMatchingValues() {
		DragHost tree = tree();
		tree.setDocuments(container());
		pump();
		// "pen" is the item of _id 0, 3, 6 and 9 on the first page
		assertEquals(4, tree.find("pen", false));
		DocumentNode selected = tree.getSelectedItem();
		assertNotNull(selected);
		assertEquals("pen", selected.getValue());
		assertTrue(selected.isMarked());
		// With the second argument true, the upper-case text matches none of the lower-case
		// values, so that call matches case.
		assertEquals(0, tree.find("PEN", true));
	}

	@Test
	void findHighlightsTheSearchTextAsTyped() throws Exception {
		// One document whose note holds characters that are special in regular expressions.
		connection.getDatabase("shop").getCollection("notes").insertOne(new Document("_id", 1).append("note", "a.b (c) a+b"));
		DocumentContainer notes = DocumentContainer.create(connection, "shop", "notes");
		notes.setDocuments(firstPage("notes").getDocuments());
		DragHost tree = tree();
		tree.setDocuments(notes);
		pump();
		// "(c" is searched as plain text, so its highlight covers those two characters
		assertEquals(1, tree.find("(c", false));
		pump();
		TreeItem note = tree.getTree().getItem(0).getItem(1);
		// The highlight is read back as the StyleRange array the item stores under this data key;
		// it must start where "(c" sits in the displayed value and cover just those two
		// characters.
		StyleRange[] ranges = (StyleRange[]) note.getData("org.eclipse.jfacestyled_label_key_1");
		assertNotNull(ranges, "the value is highlighted");
		assertEquals(1, ranges.length);
		assertEquals(note.getText(1).indexOf("(c"), ranges[0].start);
		assertEquals(2, ranges[0].length);
	}

	@Test
	void expansionStateIsKeptForTheSameResults() {
		DragHost tree = tree();
		DocumentContainer container = container();
		tree.setDocuments(container);
		pump();
		TreeItem first = tree.getTree().getItem(0);
		// Selecting the first document makes it the one that expand(false) acts on.
		tree.getViewer().setSelection(new org.eclipse.jface.viewers.StructuredSelection(first.getData()));
		tree.expand(false);
		pump();
		assertTrue(tree.isStateDirty());
		tree.dispose();
		pump();

		DragHost again = tree();
		again.setDocuments(container());
		// restoreState runs after setDocuments; the new container holds the same documents, and
		// only the document expanded before, the first, comes back expanded.
		again.restoreState();
		pump();
		assertTrue(again.getTree().getItem(0).getExpanded(), "the first document is expanded again");
		assertFalse(again.getTree().getItem(1).getExpanded());
	}

	private static List<String> columnNames(TableResultsView table) {
		return table.getModel().getColumns().stream().map(DocsTableColumn::getName).collect(Collectors.toList());
	}

	private TableResultsView table() {
		TableResultsView table = new TableResultsView(shell, DocsQueryType.DEFAULT, new Handler(), new MongoConverter(), false,
				false, false, false);
		shell.layout(true, true);
		shell.open();
		table.setDocuments(container());
		pump();
		return table;
	}

	@Test
	void tableShowsFieldsAsColumnsAndStepsIntoEmbeddedValues() {
		TableResultsView table = table();
		// containsAll, not equality, so extra columns the table adds do not fail the check; the
		// message lists the actual names.
		assertTrue(columnNames(table).containsAll(List.of("_id", "item", "qty", "size", "tags")), columnNames(table).toString());
		assertEquals(10, table.getVisibleItems().size());

		// collapseEmbeddedFields replaces size with one column per embedded field, size.h and
		// size.uom, and collapseAllFields brings the single size column back.
		table.collapseEmbeddedFields();
		pump();
		assertTrue(columnNames(table).containsAll(List.of("size.h", "size.uom")), columnNames(table).toString());
		assertFalse(columnNames(table).contains("size"));
		table.collapseAllFields();
		assertTrue(columnNames(table).contains("size"));

		DocumentNode tags = ((DocumentNode) table.getVisibleItems().get(0)).getChild("tags");
		table.selectItem(tags);
		assertEquals("tags", table.getSelectedColumn().get().getName());
		// With the columns hidden, the table steps into the selected tags array: 10 documents with
		// two tags each give 20 rows, and a {Document id} column is added.
		table.setColumnsVisible(false);
		pump();
		assertEquals(20, table.getVisibleItems().size(), "a row per element of the tags of the documents");
		assertTrue(columnNames(table).contains("{Document id}"), columnNames(table).toString());
		table.expandAllRows();
		assertEquals(10, table.getVisibleItems().size());

		table.addColumn("note", FieldType.STRING);
		assertTrue(columnNames(table).contains("note"));
		table.selectItem((DocumentNode) table.getVisibleItems().get(0));
		// The column is removed from the column model of the selected row's result, and after
		// refresh the table's columns no longer list note.
		table.getSelection().get().getResult().getColumnModel().getColumns().removeIf(c -> c.getName().equals("note"));
		table.refresh();
		assertFalse(columnNames(table).contains("note"));
	}

	@Test
	void tableLayoutIsKeptForTheCollection() {
		TableResultsView table = table();
		DocsTableColumn qty = table.getModel().getColumns().stream().filter(c -> c.getName().equals("qty")).findFirst().get();
		// Width 321 and hidden are set on qty and saved; the second table over the same collection
		// must report both for its own qty column, so the saved state reaches a different column
		// object.
		table.getViewState().setColumnWidth(qty, 321);
		table.getViewState().hideColumn(qty);
		table.saveViewState();
		table.dispose();

		TableResultsView again = table();
		DocsTableColumn same = again.getModel().getColumns().stream().filter(c -> c.getName().equals("qty")).findFirst().get();
		assertEquals(321, again.getViewState().getColumnWidth(same));
		assertTrue(again.getViewState().isColumnHidden(same));
	}

	/** Actions of the views go nowhere; the views are writable. */
	static class Handler implements CommandHandler {
		@Override
		public boolean isReadOnly() {
			return false;
		}

		@Override
		public boolean isAvailable() {
			return true;
		}
	}
}
