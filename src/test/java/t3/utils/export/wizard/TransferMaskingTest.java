/*
 * Drives an import tab and an export-to-collection tab of the main window from WindowFixture
 * against one local connection. Each tab gets a masking rule on email, and the test checks the
 * documents written. The expected email depends on PermissionChecker at run time: with data
 * masking every character but the last four becomes an asterisk, without it the address is stored
 * unchanged. Status labels, preview results and written documents are polled with waitFor, not
 * read straight after the call that starts them.
 */
package t3.utils.export.wizard;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.ImportWizardTask;
import app.eldanex.gui.TabOpener;
import app.utils.DifferenceLists;
import app.utils.Feature;
import app.utils.PermissionChecker;
import app.utils.connman.MongoServerConnection;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingMethod;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import t3.model.JsonImportItem;
import t3.tasks.ui.TaskType;
import t3.utils.document.FieldType;
import t3.utils.export.ExportFormat;
import t3.utils.export.run.ImportSpec;
import t3.utils.export.run.SourceSpec;

/**
 * Masking inside an import task, in the main window: the import tab checks the chosen JSON file,
 * its preview reads a sample of it and finds the fields to mask, a technique is chosen for one of
 * them and the import runs from the tab. The masking takes effect only with a licence that has data
 * masking; the tests run without one, so the documents are written as read.
 */
class TransferMaskingTest {

	@TempDir
	static Path home;
	private static UUID connectionId;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		connection = startWindow(home, false);
		connectionId = local.getId();
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void anImportPreviewsItsSourceAndRunsWithTheMaskingOfItsTab() throws Exception {
		List<String> lines = new ArrayList<>();
		// Three JSON lines with _id 0 to 2, an email and an embedded name.first.
		for (int i = 0; i < 3; i++) {
			lines.add("{\"_id\": " + i + ", \"email\": \"person" + i + "@example.com\", \"name\": {\"first\": \"P" + i + "\"}}");
		}
		Path file = Files.write(home.resolve("people.json"), lines);

		window.runOperation(TaskType.JSON_IMPORT, new DifferenceLists(connection, "hr", "people"), window.getTabFolder().getActiveFolder());
		ImportPanel panel = (ImportPanel) window.getTabFolder().getCurrentContent();
		panel.loadItem(new JsonImportItem("people", new ImportSpec().setKind(ImportSpec.Kind.JSON).setSourcePath(file.toString())
				.setTarget(connectionId, "hr", "people")));
		// The label appears once the tab has checked the file and counted its three documents.
		waitFor(() -> label(panel, "people.json: 3 document(s)"));

		button(panel, "Preview").notifyListeners(SWT.Selection, null);
		// The preview lists the three sampled documents, the first still showing its email
		// unmasked.
		waitFor(() -> panel.targetPage.previewViewer.getResults().size() == 3);
		assertTrue(panel.targetPage.previewViewer.getResults().get(0).contains("person0@example.com"));
		MaskingMethod rules = panel.targetPage.getMaskingUnit().getMapping();
		assertTrue(rules.find("name.first").isPresent(), "the fields of embedded documents are found too");
		// SHOW_LAST_CHARS is chosen for the string rule on email.
		rules.setTechnique(rules.find("email").orElseThrow().getRule(FieldType.STRING).orElseThrow(), MaskingType.SHOW_LAST_CHARS);
		// The spec carries a masking map only once a rule is set, so null counts as zero rules;
		// exactly one is expected.
		assertEquals(1, panel.toSpec().getMasking() == null ? 0 : MaskingMethod.fromMap(panel.toSpec().getMasking()).getRuleCount());

		panel.getController().run();
		waitFor(() -> label(panel, "3 document(s) imported."));
		boolean masked = PermissionChecker.hasFeature(Feature.DATA_MASKING);
		for (Document person : connection.getDatabase("hr").getCollection("people").find()) {
			String email = "person" + person.getInteger("_id") + "@example.com";
			assertEquals(masked ? "*".repeat(email.length() - 4) + ".com" : email, person.getString("email"));
		}
	}

	@Test
	void anExportToACollectionPreviewsItsSourceAndChecksItsTarget() throws Exception {
		List<Document> people = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			people.add(new Document("_id", i).append("email", "person" + i + "@example.com"));
		}
		connection.getDatabase("hr").getCollection("staff").insertMany(people);

		TabOpener.openExportTab(new ImportWizardTask(window, List.of(), ExportFormat.JSON, "T3WizardDialog", window.getTabFolder().getActiveFolder()));
		ExportPanel panel = (ExportPanel) window.getTabFolder().getCurrentContent();
		// staff is the source, with a collection as the target format.
		panel.setup(List.of(SourceSpec.collection(connectionId, "hr", "staff")), ExportFormat.COLLECTION);
		waitFor(() -> panel.collectionPage.previewViewer.getResults().size() == 3);
		// With no target collection chosen, validation returns exactly this message.
		assertEquals(List.of("Select target collection."), panel.validateForRun());

		CollectionPage page = panel.collectionPage;
		page.targetConnection.select(connectionId);
		page.databaseText.setText("hr");
		page.collectionText.setText("staff_copy");
		// Once the connection, database and new collection name are set, validation returns no
		// messages.
		assertEquals(List.of(), panel.validateForRun());
		MaskingMethod rules = page.maskingUnit.getMapping();
		rules.setTechnique(rules.find("email").orElseThrow().getRule(FieldType.STRING).orElseThrow(), MaskingType.SHOW_LAST_CHARS);

		panel.getController().run();
		// Waits until the run has ended and all three documents are in staff_copy.
		waitFor(() -> !panel.isRunning() && connection.getDatabase("hr").getCollection("staff_copy").countDocuments() == 3);
		boolean masked = PermissionChecker.hasFeature(Feature.DATA_MASKING);
		for (Document person : connection.getDatabase("hr").getCollection("staff_copy").find()) {
			String email = "person" + person.getInteger("_id") + "@example.com";
			assertEquals(masked ? "*".repeat(email.length() - 4) + ".com" : email, person.getString("email"));
		}
	}

	/**
	 * Depth-first search of parent and its nested composites for a Label whose text equals the
	 * given text exactly.
	 */
	private static boolean label(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Label label && text.equals(label.getText())) {
				return true;
			}
			if (child instanceof Composite composite && label(composite, text)) {
				return true;
			}
		}
		return false;
	}
}
