/*
 * Connects through MongoConnectionManager to an in-process MongoServer holding five people in
 * hr.people and runs masking jobs on it. One test selects a whole database and checks that each of
 * its collections becomes a unit with a _masked target. The other sets rules on fields detected
 * from a three-document sample, then saves the job with toMap and reads it back with fromMap. It
 * runs the reopened job and checks every copied document against what its rules give, while the
 * source stays unchanged.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionMode;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ProgressMonitor;
import app.utils.hex.JsonDocumentReader;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.model.ServerEntry;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.FieldType;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;

/**
 * The data masking job: rules set per field on the detected fields of a collection, saved and
 * read back, then run to copy the collection into its "_masked" target with the fields masked.
 */
class DataMaskingJobTest {

	@TempDir
	static Path home;

	private static MongoServer server;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		// Set before anything else runs, so code reading the home directory sees the temporary one
		// shared by the class.
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("masking");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		settings.setServerSelectionTimeoutMs(3000);
		MongoConnectionManager manager = MongoConnectionManager.getInstance();
		manager.add(settings);
		// connect completes as a future; the 20 second bound makes a stuck connect fail setup
		// instead of hanging.
		connection = (MongoServerConnection) manager.connect(manager.findConnection(settings.getId()), ConnectionMode.CONNECT,
				ProgressMonitor.NONE).get(20, TimeUnit.SECONDS);
		List<Document> people = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			// salary is 1000 × (i + 1), so it runs from 1000 to 5000, and each address has a city
			// and a street.
			people.add(new Document("_id", i).append("email", "person" + i + "@example.com")
					.append("salary", 1000 * (i + 1))
					.append("address", new Document("city", "Town" + i).append("street", i + " High Street")));
		}
		connection.getDatabase("hr").getCollection("people").insertMany(people);
	}

	@AfterAll
	static void stop() {
		MongoConnectionManager.getInstance().disconnectAll();
		server.shutdownNow();
	}

	@Test
	void aDatabaseGivesAUnitPerCollection() {
		connection.getDatabase("sales").getCollection("orders").insertOne(new Document("_id", 1));
		connection.getDatabase("sales").getCollection("clients").insertOne(new Document("_id", 1));
		List<Pair<String, String>> database = new ArrayList<>();
		// A null collection name selects the whole database, which is expanded into one unit per
		// collection.
		database.add(new Pair<>("sales", null));
		MaskingJob job = MaskingJob.create(connection, database);
		// Sorted, so the check does not depend on the order in which the database's collections
		// are listed.
		assertEquals(List.of("sales > clients_masked", "sales > orders_masked"),
				job.getUnits().stream().map(unit -> unit.getTarget().getFullName()).sorted().toList());
	}

	@Test
	void savedJobCopiesTheCollectionWithFieldsMasked() {
		MaskingJob job = MaskingJob.create(connection, List.of(new Pair<>("hr", "people")));
		DataMaskingUnit unit = job.getUnits().get(0);
		List<DocumentAttribute> sample = new ArrayList<>();
		// Three of the five documents are enough to detect every field, since all documents share
		// the same shape.
		for (Document document : connection.getDatabase("hr").getCollection("people").find().limit(3)) {
			sample.add(JsonDocumentReader.readDocument(document));
		}
		MaskingMethod rules = MaskingMethod.detect(sample);
		rules.setTechnique(rules.find("email").orElseThrow().getRule(FieldType.STRING).orElseThrow(), MaskingType.SHOW_LAST_CHARS);
		FieldMasking salary = rules.find("salary").orElseThrow().getRule(FieldType.NUMBER_INT).orElseThrow();
		// The percentage is set on the rule's configuration; with 50, each salary of 1000 × (i +
		// 1) becomes 500 × (i + 1), so 3000 for _id 2 becomes 1500.
		salary.getConfiguration().getSubtractNumericValue().setSubtractFixedPercentage(50);
		rules.setTechnique(salary, MaskingType.SUBTRACT_PERCENTAGE);
		rules.setTechnique(rules.find("address.city").orElseThrow().getRule(FieldType.STRING).orElseThrow(), MaskingType.SHUFFLING);
		unit.setMapping(rules);

		// The run below uses the reopened job, so the saved map must carry the target and all
		// three rules (email, salary, address.city).
		MaskingJob reopened = MaskingJob.fromMap(job.toMap());
		assertEquals("people_masked", reopened.getUnits().get(0).getTarget().getCollection());
		assertEquals(3, reopened.getUnits().get(0).getMapping().getRuleCount());
		assertTrue(reopened.validate().isEmpty());

		List<OperationResult> results = reopened.run(new OperationListener() {
			@Override
			public void onSuccess(OperationResult result) {
			}

			@Override
			public void onCancelled(OperationResult result) {
			}

			@Override
			public void onFailed(OperationResult result, Throwable ex) {
				// A failed operation fails the test with its cause instead of being ignored.
				throw new AssertionError(ex);
			}
		});

		// All five documents are copied, not just the three sampled.
		assertEquals(5, results.get(0).getTotalCount());
		List<String> cities = new ArrayList<>();
		for (Document copy : connection.getDatabase("hr").getCollection("people_masked").find().sort(new Document("_id", 1))) {
			int i = copy.getInteger("_id");
			String email = "person" + i + "@example.com";
			// SHOW_LAST_CHARS keeps the last four characters and replaces the rest with asterisks:
			// the 19-character email of _id 0 becomes 15 asterisks followed by .com.
			assertEquals("*".repeat(email.length() - 4) + ".com", copy.getString("email"));
			assertEquals(500 * (i + 1), copy.getInteger("salary"));
			// street has no rule, so it is copied unchanged.
			assertEquals(i + " High Street", copy.get("address", Document.class).getString("street"));
			cities.add(copy.get("address", Document.class).getString("city"));
		}
		// Shuffled values stay the same set of values.
		assertEquals(List.of("Town0", "Town1", "Town2", "Town3", "Town4"), cities.stream().sorted().toList());
		// The source collection keeps its original values after the job runs.
		assertEquals("person0@example.com",
				connection.getDatabase("hr").getCollection("people").find(new Document("_id", 0)).first().getString("email"));
	}
}
