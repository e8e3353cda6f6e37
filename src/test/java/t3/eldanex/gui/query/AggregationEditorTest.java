package t3.eldanex.gui.query;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.model.ServerEntry;
import t3.utils.document.DocumentAttribute;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The Aggregation Editor tab in the main window on an in-process server: its stages are built, the
 * pipeline runs and shows its documents, one stage's output and input are shown, an excluded stage
 * is left out of the run, and each run of the whole pipeline goes into the history.
 */
class AggregationEditorTest {

	@TempDir
	static Path home;
	private static MongoServer server;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		// Set before the server and window start so anything the program keeps under the user's
		// home goes to the temporary folder. The folder is static because @BeforeAll uses it.
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("aggregation");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		settings.setServerSelectionTimeoutMs(3000);
		connection = MongoClientBuilder.getInstance().build(settings);
		connection.getDatabase("shop").getCollection("orders").insertMany(List.of(
				new Document("_id", 1).append("item", "pen").append("qty", 5),
				new Document("_id", 2).append("item", "ink").append("qty", 1),
				new Document("_id", 3).append("item", "cap").append("qty", 9)));
		openWindowWelcomeSeen();
	}

	@AfterAll
	static void stop() {
		stopWindow();
		connection.close();
		server.shutdownNow();
	}

	@Test
	void buildsStagesRunsThePipelineAndShowsStageOutput() {
		DTabFolder folder = window.getTabFolder().getActiveFolder();
		TabItem tab = folder.getManager().addNewTab(folder);
		AggregationEditor editor = AggregationEditor.create(folder, 0, false, connection, "shop", "orders", false, tab, null);
		// The quantities are 5, 1 and 9. $match keeps pen (5) and cap (9), $sort puts cap first,
		// and $project drops qty, so two results are expected with cap first.
		editor.setPipelineText("[ { $match: { qty: { $gt: 2 } } }, { $sort: { qty: -1 } }, { $project: { item: 1 } } ]");
		assertEquals(3, editor.getStages().size());
		// The history is a shared instance that may already hold entries, so the count is taken
		// now and the check compares the difference.
		int historyBefore = AggregationHistory.getInstance().getEntries().size();

		editor.runEntirePipeline();
		// The run is asynchronous, so the results are waited for rather than read at once.
		waitFor(() -> editor.getResults().size() == 2);
		DocumentAttribute first = (DocumentAttribute) editor.getResults().get(0);
		assertEquals("cap", first.getChild("item").getValue());
		assertFalse(first.hasChild("qty"), "the $project stage ran");
		assertEquals(historyBefore + 1, AggregationHistory.getInstance().getEntries().size());

		// The output of the first stage still has every field; the input of the first stage is the whole collection.
		editor.showStageOutput(0);
		waitFor(() -> editor.getResults().size() == 2 && ((DocumentAttribute) editor.getResults().get(0)).hasChild("qty"));
		editor.showStageInput(0);
		// The input of the first stage is the whole collection, all three documents.
		waitFor(() -> editor.getResults().size() == 3);

		// An excluded stage is left out of the pipeline.
		editor.setStageEnabled(editor.getStages().get(0), false);
		// With $match left out, all three documents pass. $project still removes qty from each.
		editor.runEntirePipeline();
		waitFor(() -> editor.getResults().size() == 3 && !((DocumentAttribute) editor.getResults().get(0)).hasChild("qty"));
		assertTrue(editor.toScript().contains("_disabled_aggregation_stages"));
		tab.dispose();
	}
}
