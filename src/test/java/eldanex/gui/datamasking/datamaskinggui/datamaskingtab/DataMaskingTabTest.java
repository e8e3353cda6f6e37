package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.Connection2;
import app.utils.connman.ConnectionManager2;
import app.utils.connman.ConnectionMode;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ProgressMonitor;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.model.ServerEntry;
import t3.utils.document.FieldType;

/**
 * The Data Masking tab: it detects the fields of the selected unit from a sample of its
 * collection, and Undo puts back the rules as they were before a technique was chosen.
 */
class DataMaskingTabTest {

	@TempDir
	static Path home;

	private static MongoServer server;
	private static Connection2 connection;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("masking-tab");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		settings.setServerSelectionTimeoutMs(3000);
		ConnectionManager2 manager = ConnectionManager2.getInstance();
		manager.add(settings);
		connection = (Connection2) manager.connect(manager.findConnection(settings.getId()), ConnectionMode.CONNECT,
				ProgressMonitor.NONE).get(20, TimeUnit.SECONDS);
		List<Document> people = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			people.add(new Document("_id", i).append("email", "person" + i + "@example.com"));
		}
		connection.getDatabase("hr").getCollection("people").insertMany(people);
	}

	@AfterAll
	static void stop() {
		ConnectionManager2.getInstance().disconnectAll();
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
			assertEquals(MaskingType.NOT_MASKED, email.getMasking());

			rules.setTechnique(email, MaskingType.SHOW_LAST_CHARS);
			assertEquals(1, rules.getRuleCount());

			button(tab, "Undo").notifyListeners(SWT.Selection, null);
			assertEquals(0, rules.getRuleCount());
			button(tab, "Redo").notifyListeners(SWT.Selection, null);
			assertEquals(1, rules.getRuleCount());
		} finally {
			shell.dispose();
		}
	}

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
