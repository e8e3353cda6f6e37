package app.eldanex.gui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.types.Binary;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.DBRef;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import app.utils.connman.ConnectionSettings;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.mongodb.MongoClientBuilder;
import app.utils.docsview.DragHost;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.netty.channel.Channel;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.connman.model.ServerEntry;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * Editing the documents of a collection tab from the results' context menu and the tab's tool
 * bar, each read back from the server: Edit Value / Type, Copy and Paste, Save to File of a binary
 * field, Find, and Rename Field with the view following the edit.
 */
class DocumentEditingTest {

	private static final byte[] BYTES = "binary\u0000content".getBytes(StandardCharsets.UTF_8);

	@TempDir
	static Path home;
	private static MongoCollection<Document> people;
	private static CollectionTab tab;

	@BeforeAll
	static void start() {
		MongoServerConnection connection = startWindow(home, false);
		people = connection.getDatabase("shop").getCollection("people");
		people.insertMany(List.of(
				new Document("_id", 1).append("name", "Ann").append("age", 30).append("address", new Document("city", "Oslo")),
				new Document("_id", 2).append("name", "Bob").append("age", 40).append("tags", List.of("a", "b", "c")),
				new Document("_id", 3).append("name", "Cy").append("data", new Binary(BYTES)),
				new Document("_id", 4).append("name", "Di").append("owner", new DBRef("people", 1))));
		tab = window.openView(new ConnectionGroup(connection, "shop", "people", null), "TREE");
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	/** Runs the tab's query once the tab is idle, until it shows the documents of the collection. */
	@BeforeEach
	void reload() {
		waitFor(() -> {
			if (tab.isRunning()) {
				return false;
			}
			if (tab.getView() != null && tab.getView().getTreeView().getTree().getItemCount() == people.countDocuments()) {
				return true;
			}
			tab.loadPage(50, 0, false);
			return false;
		});
	}

	@Test
	void editValueChecksTheValueOfTheChosenTypeAndWritesIt() {
		select(1, "age");
		List<Boolean> okWithAbc = new ArrayList<>();
		answer("Edit Value", dialog -> {
			Combo type = find(dialog, Combo.class, c -> c.indexOf("Int64") >= 0);
			type.select(type.indexOf("Int64"));
			type.notifyListeners(SWT.Selection, new Event());
			valueEditor(dialog).setText("abc");
			okWithAbc.add(button(dialog, "Set Value").isEnabled());
			valueEditor(dialog).setText("42");
			press(dialog, "Set Value");
		});
		contextItem("Field", "Edit Value / Type...").notifyListeners(SWT.Selection, new Event());

		assertEquals(List.of(false), okWithAbc);
		waitFor(() -> Long.valueOf(42).equals(doc(1).get("age")));
	}

	@Test
	void copyDocumentPutsItOnTheClipboardAndPasteInsertsIt() {
		select(2, null);
		MenuItem copy = contextItem("Copy", "Copy Document");
		assertTrue(copy.isEnabled());
		setClipboard("");
		copy.notifyListeners(SWT.Selection, new Event());
		waitFor(() -> clipboard().contains("\"Bob\"") && !tab.isRunning());

		answer("Paste Documents", dialog -> press(dialog, "Yes"));
		List<String> reports = answer("Import from clipboard", dialog -> press(dialog, "OK"));
		contextItem("Paste Document(s)...").notifyListeners(SWT.Selection, new Event());
		waitFor(() -> people.countDocuments(Filters.eq("name", "Bob")) == 2 && reports.size() == 1);
	}

	@Test
	void pasteTakesDocumentsOneAfterAnotherAndReportsABadText() {
		select(1, null);
		setClipboard("{_id: 10, name: 'Ed'}\n{_id: 11, name: 'Flo'}");
		answer("Paste Documents", dialog -> press(dialog, "Yes"));
		List<String> reports = answer("Import from clipboard", dialog -> press(dialog, "OK"));
		contextItem("Paste Document(s)...").notifyListeners(SWT.Selection, new Event());
		waitFor(() -> doc(10) != null && doc(11) != null && reports.size() == 1);
		// the view shows the pasted documents once it ran its query again
		waitFor(() -> !tab.isRunning() && tab.getViewPane().getTreeView().getVisibleItems().size() == people.countDocuments());
		assertEquals("Flo", doc(11).get("name"));

		setClipboard("{_id: 12, name: ");
		answer("Paste Documents", dialog -> press(dialog, "Yes"));
		List<String> errors = answer("Import from clipboard", dialog -> press(dialog, "OK"));
		contextItem("Paste Document(s)...").notifyListeners(SWT.Selection, new Event());
		waitFor(() -> errors.size() == 1);
		assertTrue(errors.get(0).contains("JSON"), errors.get(0));
		assertEquals(null, doc(12));
	}

	@Test
	void saveToFileWritesTheBinaryFieldsBytes() throws Exception {
		Path target = home.resolve("data.bin");
		select(3, "data");
		display.timerExec(500, () -> acceptFileChooser(target, System.currentTimeMillis() + 30_000));
		answer("Export File", dialog -> press(dialog, "OK"));
		contextItem("Field", "Save to File...").notifyListeners(SWT.Selection, new Event());
		waitFor(() -> Files.exists(target) && target.toFile().length() == BYTES.length);
		assertArrayEquals(((Binary) doc(3).get("data")).getData(), Files.readAllBytes(target));
	}

	@Test
	void theFindItemOpensTheFindBarThatMarksMatchingValues() {
		ToolItem find = Arrays.stream(tab.getButtonBar().getItems())
				.filter(i -> Objects.toString(i.getToolTipText(), "").startsWith("Find")).findFirst().orElseThrow();
		assertTrue(find.isEnabled());
		find.notifyListeners(SWT.Selection, new Event());

		Composite bar = find(tab, Label.class, l -> l.getText().equals("Find:")).getParent();
		assertTrue(bar.isVisible());
		Text text = find(bar, Text.class);
		text.setText(String.valueOf(doc(1).get("address", Document.class).get("city")));
		text.notifyListeners(SWT.DefaultSelection, new Event());
		assertNotNull(find(bar, Label.class, l -> l.getText().equals("1 found")));
	}

	@Test
	void renameWarnsBeforeItOverwritesASiblingAndTheViewFollowsARename() {
		Document ann = doc(1);
		select(1, "name");
		List<String> warnings = answer("Warning", dialog -> press(dialog, "Cancel"));
		answer("Rename Field", dialog -> {
			find(dialog, Text.class, t -> t.getEditable()).setText("age");
			press(dialog, "OK");
		});
		contextItem("Field", "Rename Field...").notifyListeners(SWT.Selection, new Event());
		waitFor(() -> warnings.size() == 1);
		assertEquals(ann, doc(1));

		DocumentNode age = select(2, "age");
		answer("Rename Field", dialog -> {
			find(dialog, Text.class, t -> t.getEditable()).setText("years");
			press(dialog, "OK");
		});
		contextItem("Field", "Rename Field...").notifyListeners(SWT.Selection, new Event());
		waitFor(() -> doc(2).containsKey("years") && !doc(2).containsKey("age"));
		Tree tree = tab.getViewPane().getTreeView().getTree();
		waitFor(() -> Arrays.stream(tree.getItems()).flatMap(i -> Arrays.stream(i.getItems()))
				.anyMatch(i -> i.getText(0).startsWith("years")));
		assertEquals("years", age.getName());
	}

	// ---- the window ----

	private static Document doc(int id) {
		return people.find(Filters.eq("_id", id)).first();
	}

	/** The document with the id as the tree shows it. */
	private static DocumentAttribute shown(int id) {
		return ((List<?>) tab.getViewPane().getTreeView().getVisibleItems()).stream().map(DocumentAttribute.class::cast)
				.filter(d -> String.valueOf(id).equals(String.valueOf(d.getReferenceValue()))).findFirst().orElseThrow();
	}

	/** Selects the document with the id in the tree, or its field when a name is given. */
	private static DocumentNode select(int id, String field) {
		DragHost tree = tab.getViewPane().getTreeView();
		DocumentAttribute document = shown(id);
		DocumentNode node = field == null ? document : document.getChild(field);
		tree.getViewer().expandToLevel(document, 1);
		tree.selectItem(node);
		tree.getTree().setFocus();
		return node;
	}

	/** The item of the tree's context menu, as it is built when the menu opens. */
	private static MenuItem contextItem(String... path) {
		Menu menu = tab.getViewPane().getTreeView().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem item = null;
		for (String text : path) {
			Menu current = menu;
			item = Arrays.stream(current.getItems()).filter(i -> i.getText().replace("&", "").split("\t")[0].equals(text))
					.findFirst().orElseThrow(() -> new AssertionError(text + " not among "
							+ Arrays.stream(current.getItems()).map(MenuItem::getText).toList()));
			menu = item.getMenu();
		}
		return item;
	}

	private static void setClipboard(String text) {
		Clipboard clipboard = new Clipboard(display);
		if (text.isEmpty()) {
			clipboard.clearContents();
		} else {
			clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
		}
		clipboard.dispose();
	}

	private static String clipboard() {
		Clipboard clipboard = new Clipboard(display);
		String text = (String) clipboard.getContents(TextTransfer.getInstance());
		clipboard.dispose();
		return text == null ? "" : text;
	}

	// ---- dialogs ----

	/**
	 * Once a dialog with the title shows, records its labels and runs the action on it; a dialog
	 * that does not show within 30 s leaves the list empty, and then any dialog left open is closed
	 * so that the test fails instead of waiting.
	 */
	private static List<String> answer(String title, Consumer<Shell> action) {
		List<String> seen = new ArrayList<>();
		long end = System.currentTimeMillis() + 30_000;
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell open : display.getShells()) {
				if (open != shell && !open.isDisposed() && open.isVisible() && open.getText().equals(title)) {
					seen.add(labels(open));
					action.accept(open);
					return;
				}
			}
			if (System.currentTimeMillis() < end) {
				display.timerExec(100, poll[0]);
			} else {
				for (Shell open : display.getShells()) {
					if (open != shell && !open.isDisposed()) {
						open.dispose();
					}
				}
			}
		};
		display.timerExec(100, poll[0]);
		return seen;
	}

	/**
	 * Chooses the file in the system's save dialog once it shows: the dialog's folder and name are
	 * set and its default button activated, as the user's Enter would.
	 */
	private static void acceptFileChooser(Path file, long end) {
		long list = GTK.gtk_window_list_toplevels();
		try {
			for (int i = 0; i < OS.g_list_length(list); i++) {
				long window = OS.g_list_nth_data(list, i);
				if (typeName(window).equals("GtkFileChooserDialog") && GTK.gtk_widget_get_visible(window)) {
					GTK3.gtk_file_chooser_set_current_folder_uri(window, cString(file.getParent().toUri().toString()));
					GTK.gtk_file_chooser_set_current_name(window, cString(file.getFileName().toString()));
					GTK3.gtk_window_activate_default(window);
					return;
				}
			}
		} finally {
			OS.g_list_free(list);
		}
		if (System.currentTimeMillis() < end) {
			display.timerExec(100, () -> acceptFileChooser(file, end));
		}
	}

	private static String typeName(long object) {
		long name = OS.G_OBJECT_TYPE_NAME(object);
		byte[] bytes = new byte[C.strlen(name)];
		C.memmove(bytes, name, bytes.length);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static byte[] cString(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		return Arrays.copyOf(bytes, bytes.length + 1);
	}

	/** The editor of the value: the first text of the dialog the user can type in. */
	private static Text valueEditor(Shell dialog) {
		return find(dialog, Text.class, t -> t.getEditable() && t.isEnabled() && (t.getStyle() & SWT.READ_ONLY) == 0);
	}

	private static Button button(Shell dialog, String text) {
		return find(dialog, Button.class, b -> b.getText().replace("&", "").equals(text));
	}

	private static void press(Shell dialog, String text) {
		button(dialog, text).notifyListeners(SWT.Selection, new Event());
	}

	private static String labels(Composite parent) {
		StringBuilder text = new StringBuilder();
		for (Control child : parent.getChildren()) {
			if (child instanceof Label label) {
				text.append(label.getText()).append('\n');
			} else if (child instanceof Text field) {
				text.append(field.getText()).append('\n');
			} else if (child instanceof Composite composite) {
				text.append(labels(composite));
			}
		}
		return text.toString();
	}

	/**
	 * The cancel button of the status bar stops a pending Refresh Document: a server that answers
	 * only after the press, and the view keeps the document it showed.
	 */
	@Test
	void cancelStopsAPendingRefreshDocument() throws Exception {
		AtomicBoolean hold = new AtomicBoolean();
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		MongoServer held = new MongoServer(new MemoryBackend() {
			@Override
			public de.bwaldvogel.mongo.bson.Document handleCommand(Channel channel, String database, String command,
					de.bwaldvogel.mongo.bson.Document query) {
				if (hold.get() && command.equals("find")) {
					asked.countDown();
					try {
						answer.await(30, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				return super.handleCommand(channel, database, command, query);
			}
		});
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("held");
		settings.setStandaloneAddress(new ServerEntry("localhost", held.bind().getPort()));
		settings.setServerSelectionTimeoutMs(3000);
		MongoServerConnection connection = MongoClientBuilder.getInstance().build(settings);
		try {
			MongoCollection<Document> items = connection.getDatabase("shop").getCollection("items");
			items.insertOne(new Document("_id", 1).append("name", "Ann"));
			CollectionTab heldTab = window.openView(new ConnectionGroup(connection, "shop", "items", null), "TREE");
			waitFor(() -> !heldTab.isRunning() && heldTab.getView() != null
					&& heldTab.getViewPane().getTreeView().getTree().getItemCount() == 1);
			items.updateOne(Filters.eq("_id", 1), new Document("$set", new Document("name", "Bob")));
			hold.set(true);

			DragHost tree = heldTab.getViewPane().getTreeView();
			tree.selectItem((DocumentNode) tree.getVisibleItems().get(0));
			tree.getTree().setFocus();
			Menu menu = tree.getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			Arrays.stream(menu.getItems()).filter(i -> i.getText().replace("&", "").startsWith("Refresh Document")).findFirst()
					.orElseThrow().notifyListeners(SWT.Selection, new Event());
			waitFor(() -> asked.getCount() == 0);
			ToolBar bar = find(heldTab, ToolBar.class,
					b -> b.getItemCount() == 1 && b.getItem(0).getImage() == IconRegistry.getImage(IconKey.Cancel));
			bar.getItem(0).notifyListeners(SWT.Selection, new Event());
			answer.countDown();
			waitFor(() -> !heldTab.isRunning());
			flush();
			assertEquals("Ann", ((DocumentAttribute) tree.getVisibleItems().get(0)).getChild("name").getValue());
			heldTab.getTabItem().dispose();
		} finally {
			answer.countDown();
			connection.close();
			held.shutdownNow();
		}
	}
}
