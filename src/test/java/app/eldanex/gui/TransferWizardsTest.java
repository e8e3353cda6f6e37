package app.eldanex.gui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Path;

import org.bson.Document;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import t3.utils.export.ExportFormat;
import t3.utils.export.run.ExportSpec;
import t3.utils.export.run.ImportSpec;
import t3.utils.export.run.SourceSpec;
import t3.utils.export.wizard.ExportPanel;
import t3.utils.export.wizard.JsonImportPanel;
import t3.utils.export.wizard.pages.dialog.ExportDialog;

/**
 * The data transfer wizards of the main window, with a collection selected in the connection tree:
 * Export (the format wizard, then the export tab with the collection as its source) and Import
 * (the import type dialog, then the import tab aimed at the collection).
 */
class TransferWizardsTest {

	@TempDir
	static Path home;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		// The connection is shown in the tree, since selectOrders looks for "local" there.
		connection = startWindow(home, true);
		connection.getDatabase("shop").getCollection("orders").insertOne(new Document("_id", 1));
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void aCollectionSelectedInTheTreeOpensTheExportTab() {
		OpenConnectionsTreeView view = selectOrders();

		// The format wizard is modal: finish it with the default format once it shows.
		display.timerExec(500, () -> press(WizardDialog.class, "Finish"));
		// exportSelected returns only after the wizard closes, which is why the press was posted
		// first.
		new ExportActions(view, window).exportSelected();

		// Finishing the wizard leaves the export tab as the current content.
		ExportPanel panel = assertInstanceOf(ExportPanel.class, window.getTabFolder().getCurrentContent());
		ExportSpec spec = panel.toSpec();
		assertEquals(ExportFormat.JSON, spec.getFormat());
		assertEquals(1, spec.getSources().size());
		SourceSpec source = spec.getSources().get(0);
		assertEquals("shop", source.getDatabase());
		assertEquals("orders", source.getCollection());

		// The Delete key removes the selected source, as "Remove" does.
		Table sources = findTable(panel);
		sources.setSelection(0);
		Event delete = new Event();
		// The key is given as its character (DEL), and a KeyDown event is sent to the table.
		delete.character = SWT.DEL;
		sources.notifyListeners(SWT.KeyDown, delete);
		assertEquals(0, panel.toSpec().getSources().size());
	}

	/**
	 * Depth first: returns the first table found, or null if there is none.
	 */
	private static Table findTable(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Table table) {
				return table;
			}
			if (child instanceof Composite composite) {
				Table found = findTable(composite);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void theImportDialogOpensTheChosenImportTab() {
		selectOrders();

		// "Configure..." opens the import type wizard; finishing it with JSON (chosen at first)
		// opens the JSON import tab.
		display.timerExec(500, () -> {
			// Configure... opens a second modal wizard, and pressing it blocks. The inner press is
			// therefore posted before the outer one.
			display.timerExec(500, () -> press(WizardDialog.class, "Finish"));
			press(ExportDialog.class, "Configure...");
		});
		window.openImport();

		JsonImportPanel panel = assertInstanceOf(JsonImportPanel.class, window.getTabFolder().getCurrentContent());
		ImportSpec spec = panel.toSpec();
		assertEquals("shop", spec.getTargetDatabase());
		assertEquals("orders", spec.getTargetCollection());
	}

	private static OpenConnectionsTreeView selectOrders() {
		OpenConnectionsTreeView view = window.getTreeView();
		TreeItem local = waitForItem(() -> view.getTree().getItems(), "local");
		view.getTree().setSelection(local);
		view.addSelected();
		// A node's children appear only once it is expanded and loaded, so each level is waited
		// for before the next is expanded.
		view.getTreeViewer().expandToLevel(local.getData(), 1);
		TreeItem shop = waitForItem(local::getItems, "shop");
		view.getTreeViewer().expandToLevel(shop.getData(), 1);
		TreeItem collections = waitForItem(shop::getItems, "Collections");
		view.getTreeViewer().expandToLevel(collections.getData(), 1);
		TreeItem orders = waitForItem(collections::getItems, "orders");
		view.getTree().setSelection(orders);
		return view;
	}

	/**
	 * Presses the button of the open dialog of the type once the dialog shows and the button is
	 * enabled; after thirty seconds it disposes the dialogs instead, and the test fails on what is open.
	 */
	private static void press(Class<?> dialogType, String text) {
		press(dialogType, text, System.currentTimeMillis() + 30_000);
	}

	private static void press(Class<?> dialogType, String text, long end) {
		for (Shell open : display.getShells()) {
			// A JFace dialog keeps itself as its shell's data, which is how the shell is matched
			// to the type.
			if (!open.isDisposed() && dialogType.isInstance(open.getData())) {
				Button button = findButton(open, text);
				// A button that is still disabled (say, Finish before its page is complete) is
				// polled again rather than pressed.
				if (button != null && button.isEnabled()) {
					button.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
					return;
				}
			}
		}
		// Past the deadline, every shell except the main one is disposed. This lets the blocked
		// call return, and the printed titles show what was open.
		if (System.currentTimeMillis() > end) {
			for (Shell open : display.getShells()) {
				if (open != shell && !open.isDisposed()) {
					System.err.println("open: " + open.getText() + " " + open.getData());
					open.dispose();
				}
			}
			return;
		}
		display.timerExec(200, () -> press(dialogType, text, end));
	}

	private static Button findButton(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			// Mnemonic ampersands are dropped before comparing.
			if (child instanceof Button button && button.getText().replace("&", "").equals(text)) {
				return button;
			}
			if (child instanceof Composite composite) {
				Button found = findButton(composite, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
