/*
 * Points user.home at a temporary folder and writes a desktop edition's settings there: a
 * connection list as XStream XML, one serialized task, and a bookmarks JSON file with a kept query
 * and a deleted one. It then runs SettingsImporter for every FeatureArea under a temporary Shell
 * and checks the results in the connection store, the task repository and the bookmark store.
 */
package t3.eldanex.gui.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.thoughtworks.xstream.XStream;

import app.utils.Serializer;
import app.utils.connman.BaseSettingsConverter;
import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import t3.eldanex.gui.activation.FeatureArea;
import t3.eldanex.gui.saved.BookmarkStore;
import t3.eldanex.gui.saved.QueryContext;
import t3.model.DataItem;
import t3.model.ExportItem;
import t3.tasks.TaskRepository;
import t3.utils.appdata.AppDataPaths;
import t3.utils.connman.storage.ConnectionsReader;
import t3.utils.connman.tree.ConnectionFolders;
import t3.utils.query.QueryDefinition;

/**
 * Help > Import Settings from the desktop edition: the connections, tasks and saved queries found in
 * a desktop edition's folders (made here) are added to this program's connection list, tasks and
 * saved queries; a query deleted there is left out.
 */
class SettingsImportTest {

	/**
	 * Fixed id of the query that must survive the import; it is looked up again in BookmarkStore
	 * at the end.
	 */
	private static final UUID KEPT = UUID.randomUUID();

	/** A home of its own: the local lists start empty, so every area of the desktop edition is importable. */
	@TempDir
	static Path home;

	@Test
	void connectionsTasksAndQueriesOfTheDesktopEditionAreImported() throws Exception {
		// Set before any AppDataPaths call, so every path below resolves under the temporary home.
		System.setProperty("user.home", home.toString());
		ConnectionSettings connection = new ConnectionSettings();
		connection.setName("Desktop connection");
		Path connections = Files.createDirectories(AppDataPaths.getRoamingFile("connections"));
		XStream xstream = Serializer.createXStream();
		// The converter and the CIfolder alias shape the XML written for the connection list in
		// the connections folder.
		xstream.registerConverter(new BaseSettingsConverter());
		xstream.alias("CIfolder", ConnectionDescriptor.class);
		try (OutputStream out = Files.newOutputStream(connections.resolve(ConnectionsReader.FILE_NAME))) {
			// Wrapped in an ArrayList so XStream records that class rather than the internal
			// immutable class List.of returns.
			xstream.toXML(new ArrayList<>(List.of(connection)), out);
		}
		ExportItem task = new ExportItem("Desktop export", null);
		Path tasks = Files.createDirectories(AppDataPaths.getTasksDir());
		// The file is named from the task's id plus .task; the same name is checked in the tasks
		// directory after the import.
		try (OutputStream out = Files.newOutputStream(tasks.resolve(task.getId() + ".task"))) {
			Serializer.createXStream().toXML(task, out);
		}

		// Saved queries: one kept, one deleted in the desktop edition.
		Path bookmarks = AppDataPaths.getProductRoamingFile("bookmarks.settings");
		Files.createDirectories(bookmarks.getParent());
		// Entries are keyed by index strings; the second carries deleted: true and must not be
		// imported.
		Files.writeString(bookmarks, "{\"0\": {\"id\": \"" + KEPT + "\", \"name\": \"Desktop query\", \"text\": \"{a: 1}\"},"
				+ " \"1\": {\"id\": \"" + UUID.randomUUID() + "\", \"name\": \"Deleted query\", \"deleted\": true}}");

		SettingsImporter importer = new SettingsImporter();
		// The failure message shows which areas were actually reported as importable.
		assertTrue(importer.getImportableFeatures().containsAll(EnumSet.allOf(FeatureArea.class)),
				importer.getImportableFeatures().toString());
		// importFeatures needs a parent shell; the finally block disposes it even if the import
		// throws.
		Shell shell = new Shell(Display.getDefault());
		try {
			importer.importFeatures(shell, EnumSet.allOf(FeatureArea.class));
		} finally {
			shell.dispose();
		}

		ConnectionDescriptor imported = MongoConnectionManager.getInstance().getConnectionStore().getConnectionDescriptors().stream()
				.filter(c -> c.getName().equals("Desktop connection")).findFirst().orElseThrow();
		// Imported connections are placed in the import folder rather than at the top of the list.
		assertEquals(ConnectionFolders.IMPORT_FOLDER_ID, imported.getParentId());
		DataItem importedTask = TaskRepository.getInstance().findById(task.getId());
		assertEquals("Desktop export", importedTask.getName());
		assertTrue(Files.exists(TaskRepository.getTasksDirectory().resolve(task.getId() + ".task")));
		List<String> queries = BookmarkStore.getAll().stream().map(QueryContext::getName).toList();
		// Only the kept query appears; the deleted one is left out.
		assertEquals(List.of("Desktop query"), queries);
		assertEquals("{a: 1}", ((QueryDefinition) BookmarkStore.find(KEPT).orElseThrow()).getFilter());
	}
}
