/*
 * Takes a dump through MongodumpExport, loads its folder into the BSON folder import tab of the
 * main window from WindowFixture, renames a collection in the tab's tree and checks that the
 * restore writes under the new name. The connection's mongodump and mongorestore binaries are
 * shell scripts written into the temporary folder, each running a Java main class on this JVM. The
 * window is opened and connected once for the class. The single test runs the dump, then drives
 * the tab, then waits for its status label.
 */
package t3.utils.export.wizard;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.DifferenceLists;
import app.utils.connman.MongoServerConnection;
import t3.tasks.ui.TaskType;
import t3.utils.export.ContainerTarget;
import t3.utils.export.ExportFormat;
import t3.utils.export.run.ExportSpec;
import t3.utils.export.run.MongodumpExport;
import t3.utils.export.run.SourceSpec;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;
import t3.utils.tools.ToolBinary;

/**
 * A BSON folder import in the main window: the tab lists the databases and collections of the dump,
 * a collection is renamed in the list, and the restore (mongorestore, the stand-in) brings it in
 * under its new name.
 */
class DumpRestoreTest {

	@TempDir
	static Path home;
	private static UUID connectionId;
	private static MongoServerConnection connection;

	/**
	 * Writes an executable /bin/sh script that execs this JVM's java on mainClass, passing every
	 * argument through with "$@". Its classpath joins the locations holding mainClass, the MongoDB
	 * driver and BSON. Setting POSIX permissions needs a POSIX file system.
	 */
	private static String wrapper(String name, String mainClass) throws Exception {
		String classpath = String.join(File.pathSeparator, location(mainClass), location("com.mongodb.client.MongoClients"),
				location("com.mongodb.ConnectionString"), location("org.bson.Document"));
		Path script = home.resolve(name);
		Files.writeString(script, "#!/bin/sh\nexec '" + Path.of(System.getProperty("java.home"), "bin", "java") + "' -cp '"
				+ classpath + "' " + mainClass + " \"$@\"\n");
		Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
		return script.toString();
	}

	/**
	 * The jar or class folder a class was loaded from, taken from its code source; Class.forName
	 * throws if the class cannot be found.
	 */
	private static String location(String className) throws Exception {
		return Path.of(Class.forName(className).getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
	}

	@BeforeAll
	static void start() throws Exception {
		startServer(home);
		// Local turns off the global tool settings before its own dump and restore binaries are
		// set on it.
		local.setUseGlobalMongoToolSettings(false);
		local.setMongodumpToolV2(new ToolBinary(wrapper("mongodump", "stubs.tools.MongoDumpStandIn")));
		local.setMongorestoreToolV2(new ToolBinary(wrapper("mongorestore", "stubs.tools.MongoRestoreStandIn")));
		connectionId = local.getId();

		openWindow();
		connection = connect(false);
		// Two documents, so the restore's status later reads 2 document(s).
		connection.getDatabase("shop").getCollection("orders")
				.insertMany(List.of(new Document("_id", 1).append("item", "pen"), new Document("_id", 2).append("item", "ink")));
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void aCollectionRenamedInTheDumpsListIsRestoredUnderItsNewName() throws Exception {
		Path dump = home.resolve("dump");
		// The whole shop database is dumped into the dump folder; onFailed throws an
		// AssertionError wrapping the cause.
		new MongodumpExport(new ExportSpec().addSource(SourceSpec.database(connectionId, "shop")).setFormat(ExportFormat.MONGODUMP)
				.setTarget(ContainerTarget.folder(dump.toString()))).run(new OperationListener() {
					@Override
					public void onSuccess(OperationResult result) {
					}

					@Override
					public void onCancelled(OperationResult result) {
					}

					@Override
					public void onFailed(OperationResult result, Throwable ex) {
						throw new AssertionError(ex);
					}
				});

		// The import tab is opened with the connection but no database or collection.
		window.runOperation(TaskType.BSON_FOLDER_IMPORT, new DifferenceLists(connection, null, null), window.getTabFolder().getActiveFolder());
		ImportPanel panel = (ImportPanel) window.getTabFolder().getCurrentContent();
		panel.target(connectionId, null, null); // the program's folder import tab starts without a target connection
		panel.source(dump.toString());
		// The tree is filled from the folder passed to source(): shop is its first database and
		// orders its first collection.
		DumpDatabaseNode shop = panel.dumpTree.getDatabases().get(0);
		assertEquals("shop", shop.getName());
		ExportTreeNode orders = shop.getChildren().get(0);
		assertEquals("orders", orders.getOriginalName());
		panel.dumpTree.rename(orders, "archived");
		// The rename is held in the spec as a map from the original namespace to the new one.
		assertEquals(Map.of("shop.orders", "shop.archived"), panel.toSpec().getRenames());

		panel.getController().run();
		// The outcome is read from the tab's status label, polled until it shows the count.
		waitFor(() -> label(panel, "2 document(s) imported."));
		assertEquals(2, connection.getDatabase("shop").getCollection("archived").countDocuments());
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
