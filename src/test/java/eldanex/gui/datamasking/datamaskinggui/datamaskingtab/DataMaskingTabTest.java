/*
 * Builds the masking tab with TabContext on an SWT shell over a job for one collection of an
 * in-process MongoServer, reached through MongoConnectionManager. The tests work on
 * package-visible widgets of the tab and its rule editor and drive them by firing SWT events with
 * notifyListeners, not by real input. The helpers find controls by their label, send key presses
 * to the technique table, pick combo entries and read the preview result. Rule state is checked
 * through the unit's MaskingMethod and getRuleCount, and each test disposes its shell in a finally
 * block.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionMode;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ProgressMonitor;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.model.ServerEntry;
import t3.utils.document.FieldType;
import t3.utils.logging.TelemetryEvent;
import t3.utils.logging.TelemetryListener;
import t3.utils.logging.TelemetryReporter;

/**
 * The Data Masking tab: it detects the fields of the selected unit from a sample of its
 * collection, and Undo puts back the rules as they were before a technique was chosen. Its rule
 * editor enables the actions the selected field allows, edits techniques from the keyboard with a
 * preview before they apply, and presets, resets and reads the fields again.
 */
class DataMaskingTabTest {

	@TempDir
	static Path home;

	private static MongoServer server;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		// Set first, so code reading the home directory sees the class's temporary one.
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("masking-tab");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		settings.setServerSelectionTimeoutMs(3000);
		MongoConnectionManager manager = MongoConnectionManager.getInstance();
		manager.add(settings);
		// connect completes as a future; waiting at most 20 seconds makes a stuck connect fail
		// setup.
		connection = (MongoServerConnection) manager.connect(manager.findConnection(settings.getId()), ConnectionMode.CONNECT,
				ProgressMonitor.NONE).get(20, TimeUnit.SECONDS);
		List<Document> people = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			people.add(new Document("_id", i).append("email", "person" + i + "@example.com")
					.append("address", new Document("city", "Town" + i)));
		}
		connection.getDatabase("hr").getCollection("people").insertMany(people);
	}

	@AfterAll
	static void stop() {
		MongoConnectionManager.getInstance().disconnectAll();
		server.shutdownNow();
	}

	@Test
	void undoPutsBackTheRulesOfTheSelectedUnit() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		try {
			TabContext tab = TabContext.create(shell, MaskingJob.create(connection, List.of(new Pair<>("hr", "people"))));
			MaskingMethod rules = tab.getEntries().get(0).getMapping();
			FieldMasking email = rules.find("email").orElseThrow().getRule(FieldType.STRING).orElseThrow();
			// A detected field starts with no masking.
			assertEquals(MaskingType.NOT_MASKED, email.getMasking());
			// Selecting the unit again must not record each change twice.
			tab.viewer.setSelection(new StructuredSelection(tab.getEntries().get(0)));

			rules.setTechnique(email, MaskingType.SHOW_LAST_CHARS);
			assertEquals(1, rules.getRuleCount());

			// Undo removes the single rule and Redo brings it back.
			button(tab, "Undo").notifyListeners(SWT.Selection, null);
			assertEquals(0, rules.getRuleCount());
			button(tab, "Redo").notifyListeners(SWT.Selection, null);
			assertEquals(1, rules.getRuleCount());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void theRuleEditorEnablesTheActionsTheSelectedFieldAllows() {
		Shell shell = shell();
		try {
			TabContext tab = TabContext.create(shell, MaskingJob.create(connection, List.of(new Pair<>("hr", "people"))));
			MaskingRuleEditor editor = tab.ruleEditor;
			MaskingMethod rules = tab.getEntries().get(0).getMapping();

			// _id is the first detected field and a plain value: it cannot move up or take a
			// child, but it can move down and get a sibling, and it has no masking to remove.
			editor.viewer.setSelection(new StructuredSelection(rules.find("_id").orElseThrow()));
			assertFalse(editor.moveUpButton.isEnabled());
			assertTrue(editor.moveDownButton.isEnabled());
			assertTrue(editor.editButton.isEnabled());
			assertTrue(editor.addSiblingButton.isEnabled());
			assertFalse(editor.addChildButton.isEnabled());
			assertFalse(editor.removeButton.isEnabled(), "a detected field that is not masked has no masking to remove");

			// address is the last top-level field and an embedded document, so it can take a child
			// but cannot move down.
			editor.viewer.setSelection(new StructuredSelection(rules.find("address").orElseThrow()));
			assertTrue(editor.addChildButton.isEnabled());
			assertFalse(editor.moveDownButton.isEnabled());
			// city gets a technique, so Remove then has a masking to take away.
			rules.setTechnique(rules.find("address.city").orElseThrow().getRule(FieldType.STRING).orElseThrow(),
					MaskingType.SHUFFLING);
			editor.viewer.setSelection(new StructuredSelection(rules.find("address.city").orElseThrow()));
			assertTrue(editor.removeButton.isEnabled());
			Menu menu = editor.viewer.getTree().getMenu();
			// The Show event the menu would receive on opening is fired by hand, so the menu
			// items' enablement is set before it is read.
			menu.notifyListeners(SWT.Show, new Event());
			assertTrue(item(menu, "Remove masking").isEnabled());
			// city is the only child of address, so it cannot move up.
			assertFalse(item(menu, "Move up").isEnabled());
			// Removing through the menu drops the only rule and disables the Remove button again.
			item(menu, "Remove masking").notifyListeners(SWT.Selection, new Event());
			assertEquals(0, rules.getRuleCount());
			assertFalse(editor.removeButton.isEnabled());

			// With nothing selected, edit and add sibling are disabled as well.
			editor.viewer.setSelection(StructuredSelection.EMPTY);
			assertFalse(editor.editButton.isEnabled());
			assertFalse(editor.addSiblingButton.isEnabled());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void aTechniqueChosenShowsInThePreviewAndAppliesOnEnter() {
		Shell shell = shell();
		try {
			TabContext tab = TabContext.create(shell, MaskingJob.create(connection, List.of(new Pair<>("hr", "people"))));
			FieldMaskingEditor editor = tab.ruleEditor.editor;
			MaskingMethod rules = tab.getEntries().get(0).getMapping();
			tab.ruleEditor.viewer.setSelection(new StructuredSelection(rules.find("email").orElseThrow()));
			editor.preview.setInputText("ann@example.com");

			// Enter on the technique table with no edit open starts editing its first row, so
			// editIndex becomes 0.
			key(editor, SWT.CR, 0);
			assertEquals(0, editor.editIndex);
			choose(editor, MaskingType.SHOW_LAST_CHARS);
			// The preview input has 15 characters; keeping the last four gives 11 asterisks and
			// .com, while the rule itself is not yet changed.
			assertEquals("*".repeat(11) + ".com", output(editor));
			assertEquals(0, rules.getRuleCount(), "a technique chosen waits to be applied");
			// Escape cancels the edit: editIndex goes back to -1, the preview shows the input
			// unmasked and no rule has been added.
			key(editor, SWT.ESC, 0);
			assertEquals(-1, editor.editIndex);
			assertEquals("ann@example.com", output(editor));
			assertEquals(0, rules.getRuleCount());

			choose(editor, MaskingType.SHOW_LAST_CHARS);
			key(editor, SWT.CR, 0);
			assertEquals(MaskingType.SHOW_LAST_CHARS, rules.find("email").orElseThrow().getRule(FieldType.STRING).orElseThrow().getMasking());

			choose(editor, MaskingType.STRING_SUBSTITUTION);
			// Shift+Enter applies as well, and one Undo returns to the technique applied before
			// it, so each apply is a separate undo step.
			key(editor, SWT.CR, SWT.SHIFT);
			assertEquals(MaskingType.STRING_SUBSTITUTION, rules.find("email").orElseThrow().getRule(FieldType.STRING).orElseThrow().getMasking());
			button(tab, "Undo").notifyListeners(SWT.Selection, new Event());
			assertEquals(MaskingType.SHOW_LAST_CHARS, rules.find("email").orElseThrow().getRule(FieldType.STRING).orElseThrow().getMasking());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void presetResetAndRefreshWorkOnTheRulesShown() {
		connection.getDatabase("hr").getCollection("staff").insertOne(new Document("_id", 1).append("email", "boss@example.com"));
		Shell shell = shell();
		List<String> commands = new ArrayList<>();
		// Collects the command name of each data masking command event; the listener is removed in
		// finally because TelemetryReporter.INSTANCE outlives the test.
		TelemetryListener telemetry = (event, params) -> {
			if (event == TelemetryEvent.EXECUTED_DATA_MASKING_COMMAND) {
				commands.add(params.getString("executed_command"));
			}
		};
		TelemetryReporter.INSTANCE.addListener(telemetry);
		try {
			TabContext tab = TabContext.create(shell, MaskingJob.create(connection, List.of(new Pair<>("hr", "staff"))));
			MaskingMethod rules = tab.getEntries().get(0).getMapping();
			tab.ruleEditor.viewer.setSelection(new StructuredSelection(rules.find("email").orElseThrow()));

			// Preset gives email STRING_SUBSTITUTION and reports exactly one Apply preset command.
			button(tab, "Preset").notifyListeners(SWT.Selection, new Event());
			assertEquals(MaskingType.STRING_SUBSTITUTION, rules.find("email").orElseThrow().getRule(FieldType.STRING).orElseThrow().getMasking());
			assertEquals(List.of("Apply preset"), commands);
			// Reset removes every rule.
			button(tab, "Reset").notifyListeners(SWT.Selection, new Event());
			assertEquals(0, rules.getRuleCount());

			// Preset is applied again so there is a rule for the refresh to keep.
			button(tab, "Preset").notifyListeners(SWT.Selection, new Event());
			// The phone field is added after the tab sampled staff, so only Refresh fields can
			// find it.
			connection.getDatabase("hr").getCollection("staff").insertOne(new Document("_id", 2).append("phone", "555-0100"));
			button(tab, "Refresh fields").notifyListeners(SWT.Selection, new Event());
			assertTrue(rules.find("phone").isPresent());
			assertEquals(1, rules.getRuleCount(), "the rules set before the refresh stay");
			assertEquals(MaskingType.STRING_SUBSTITUTION, rules.find("email").orElseThrow().getRule(FieldType.STRING).orElseThrow().getMasking());
			button(tab, "Undo").notifyListeners(SWT.Selection, new Event());
			assertFalse(rules.find("phone").isPresent(), "undo takes back the fields the refresh added");
		} finally {
			TelemetryReporter.INSTANCE.removeListener(telemetry);
			shell.dispose();
		}
	}

	private static Shell shell() {
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		return shell;
	}

	/**
	 * Fires KeyDown on the editor's technique table with the given key and modifier mask, for
	 * example SWT.CR with SWT.SHIFT.
	 */
	private static void key(FieldMaskingEditor editor, int keyCode, int stateMask) {
		Event event = new Event();
		event.keyCode = keyCode;
		event.stateMask = stateMask;
		editor.types.getTable().notifyListeners(SWT.KeyDown, event);
	}

	/**
	 * Selects the entry by the technique's description and fires Selection as a user pick would; a
	 * description not in the list gives index -1, which Combo.select ignores.
	 */
	private static void choose(FieldMaskingEditor editor, MaskingType technique) {
		editor.techniqueCombo.select(editor.techniqueCombo.indexOf(technique.getDescription()));
		editor.techniqueCombo.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * The masked output is the third child of the preview, so this depends on the preview's child
	 * order.
	 */
	private static String output(FieldMaskingEditor editor) {
		return ((Text) editor.preview.getChildren()[2]).getText();
	}

	/**
	 * Throws when no item has the text, so a renamed item fails the test with its name in the
	 * message.
	 */
	private static MenuItem item(Menu menu, String text) {
		for (MenuItem item : menu.getItems()) {
			if (text.equals(item.getText())) {
				return item;
			}
		}
		throw new AssertionError("No menu item " + text);
	}

	/**
	 * Searches depth-first through nested composites and returns the first button with exactly
	 * that label, or null when none matches.
	 */
	private static Button button(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button button && text.equals(button.getText())) {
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
