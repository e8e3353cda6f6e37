/*
 * Opens the export tab of the main window for a CSV export of shop.orders, presses Choose... and
 * answers the field chooser dialog it opens. It then checks which fields the dialog offered, which
 * ones reach the spec, and what the export writes. The answer is scheduled with onFieldChooser
 * before the button is pressed, and it runs on display timers once a shell holding a
 * FieldChooserDialog appears. Trees, buttons and tree items are looked up by their text through
 * the widget hierarchy.
 */
package t3.utils.export.wizard;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.ImportWizardTask;
import app.eldanex.gui.TabOpener;
import app.utils.connman.MongoServerConnection;
import t3.model.ExportItem;
import t3.utils.document.DocumentNode;
import t3.utils.export.ContainerTarget;
import t3.utils.export.ExportFormat;
import t3.utils.export.fields.ExportField;
import t3.utils.export.run.ExportSpec;
import t3.utils.export.run.SourceSpec;
import t3.utils.gui.connection.FieldChooserDialog;

/**
 * The CSV fields of the export tab chosen in the field chooser: "Choose..." reads a sample of the
 * source, the dialog lists the fields of its documents, and the chosen ones are the columns the
 * export writes.
 */
class FieldChooserExportTest {

	@TempDir
	static Path home;
	private static UUID connectionId;

	@BeforeAll
	static void start() throws Exception {
		// Document 1 has an embedded address and document 2 a note, so the fields differ between
		// the sampled documents.
		MongoServerConnection connection = startWindow(home, false);
		connectionId = local.getId();
		connection.getDatabase("shop").getCollection("orders").insertMany(List.of(
				new Document("_id", 1).append("item", "pen").append("qty", 5).append("address", new Document("city", "Oslo")),
				new Document("_id", 2).append("item", "ink").append("qty", 7).append("note", "late")));
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	/**
	 * Each call opens a new export tab and loads a CSV export of orders, sorted by _id, into the
	 * given file.
	 */
	private static ExportPanel exportTab(Path out) {
		TabOpener.openExportTab(new ImportWizardTask(window, List.of(), ExportFormat.JSON, "T3WizardDialog", window.getTabFolder().getActiveFolder()));
		ExportPanel panel = (ExportPanel) window.getTabFolder().getCurrentContent();
		panel.loadItem(new ExportItem("orders", new ExportSpec()
				.addSource(SourceSpec.collection(connectionId, "shop", "orders").setSort("{\"_id\": 1}"))
				.setFormat(ExportFormat.CSV).setTarget(ContainerTarget.file(out.toString()))));
		return panel;
	}

	@Test
	void theFieldsChosenAmongTheSampledOnesAreTheColumnsOfTheCsvExport() throws Exception {
		Path out = home.resolve("orders.csv");
		ExportPanel panel = exportTab(out);
		List<String> discovered = new ArrayList<>();
		// Queued before Choose... is pressed, so it is waiting when the chooser opens.
		onFieldChooser(chooser -> {
			Tree fields = trees(chooser).get(0);
			// Top-level items in sample order: _id, item and qty, then address from document 1,
			// then note from document 2.
			Arrays.stream(fields.getItems()).map(TreeItem::getText).forEach(discovered::add);
			TreeItem address = item(fields.getItems(), "address");
			Event expand = new Event();
			expand.item = address;
			// SWT.Expand is sent by hand before the item is expanded, so address's children, among
			// them city, are there to be found.
			fields.notifyListeners(SWT.Expand, expand);
			address.setExpanded(true);
			// item and address.city are selected, then > adds them and OK closes the dialog.
			fields.setSelection(new TreeItem[] { item(fields.getItems(), "item"), item(address.getItems(), "city") });
			button(chooser, ">").notifyListeners(SWT.Selection, new Event());
			button(chooser, "OK").notifyListeners(SWT.Selection, new Event());
		});
		button(panel, "Choose...").notifyListeners(SWT.Selection, new Event());
		// The fields reach the spec after the dialog closes, so the test waits for a non-empty
		// list.
		waitFor(() -> !panel.toSpec().getCsvOptions().fields.isEmpty());

		assertEquals(List.of("_id", "item", "qty", "address", "note"), discovered);
		assertEquals(List.of("item", "address.city"), panel.toSpec().getCsvOptions().fields.stream().map(ExportField::getName).toList());
		panel.getController().run();
		waitFor(() -> !panel.isRunning() && Files.exists(out));
		// Only the chosen columns are written; document 2 has no address, so its city cell is
		// empty.
		assertEquals(List.of("item,address.city", "pen,Oslo", "ink,"), Files.readAllLines(out));
	}

	@Test
	void theAddAllMenuAddsAllLeafOrTopLevelFields() throws Exception {
		ExportPanel panel = exportTab(home.resolve("menu.csv"));
		List<List<String>> added = new ArrayList<>();
		onFieldChooser(chooser -> {
			FieldChooserDialog dialog = (FieldChooserDialog) chooser.getData();
			// >> opens a menu of add-all choices on its parent. Each choice is fired on a cleared
			// chosen list, so every entry of added records what that choice adds on its own.
			Button addAll = button(chooser, ">>");
			addAll.notifyListeners(SWT.Selection, new Event());
			for (MenuItem menuItem : addAll.getParent().getMenu().getItems()) {
				dialog.getChosenFields().clear();
				menuItem.notifyListeners(SWT.Selection, new Event());
				added.add(((List<DocumentNode>) dialog.getChosenFields()).stream().map(DocumentNode::getPath).toList());
			}
			// The menu is hidden before OK.
			addAll.getParent().getMenu().setVisible(false);
			button(chooser, "OK").notifyListeners(SWT.Selection, new Event());
		});
		button(panel, "Choose...").notifyListeners(SWT.Selection, new Event());
		waitFor(() -> !panel.toSpec().getCsvOptions().fields.isEmpty());

		// In menu order: all fields, address and its leaf alike; leaf fields only; top-level
		// fields only.
		assertEquals(List.of(
				List.of("_id", "item", "qty", "address", "address.city", "note"),
				List.of("_id", "item", "qty", "address.city", "note"),
				List.of("_id", "item", "qty", "address", "note")), added);
	}

	/**
	 * Runs the action on the field chooser once it shows; a chooser the action leaves open is
	 * closed, so that the test goes on (and fails on what it finds).
	 */
	private static void onFieldChooser(Consumer<Shell> action) {
		// No further polls are scheduled once 20 seconds have passed.
		long end = System.currentTimeMillis() + 20_000;
		// A one-element array lets the lambda refer to itself when it reschedules.
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell open : display.getShells()) {
				if (!open.isDisposed() && open.getData() instanceof FieldChooserDialog dialog) {
					try {
						action.accept(open);
					} finally {
						if (!open.isDisposed()) {
							dialog.close();
						}
					}
					// Only the first matching shell is handled, and polling stops.
					return;
				}
			}
			if (System.currentTimeMillis() < end) {
				display.timerExec(100, poll[0]);
			}
		};
		display.timerExec(100, poll[0]);
	}

	/**
	 * Collects, depth-first, every Tree beneath parent; a Tree itself is not searched further.
	 */
	private static List<Tree> trees(Composite parent) {
		List<Tree> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (child instanceof Tree tree) {
				found.add(tree);
			} else if (child instanceof Composite composite) {
				found.addAll(trees(composite));
			}
		}
		return found;
	}

	private static TreeItem item(TreeItem[] items, String text) {
		// Throws NoSuchElementException if no item's text matches exactly.
		return Arrays.stream(items).filter(i -> i.getText().equals(text)).findFirst().orElseThrow();
	}

	/**
	 * Depth-first search for a Button whose trimmed text matches, so padded labels still match;
	 * returns null if none.
	 */
	private static Button button(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button button && text.equals(button.getText().trim())) {
				return button;
			}
			if (child instanceof Composite composite) {
				Button found = button(composite, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
