package t3.eldanex.gui.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.thoughtworks.xstream.XStream;

import app.utils.Serializer;
import app.utils.connman.BaseSettingsConverter;
import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.ConnectionManager2;
import app.utils.connman.ConnectionSettings;
import t3.eldanex.gui.activation.FeatureArea;
import t3.model.DataItem;
import t3.model.ExportItem;
import t3.tasks.TaskRepository;
import t3.utils.appdata.AppDataPaths;
import t3.utils.connman.storage.ConnectionsReader;
import t3.utils.connman.tree.ConnectionFolders;

/**
 * Help > Import Settings from the desktop edition: the connections and tasks found in a desktop
 * edition's folders (made here) are added to this program's connection list and tasks.
 */
class SettingsImportTest {

	@Test
	void connectionsAndTasksOfTheDesktopEditionAreImported() throws Exception {
		ConnectionSettings connection = new ConnectionSettings();
		connection.setName("Desktop connection");
		Path connections = Files.createDirectories(AppDataPaths.getRoamingFile("connections"));
		XStream xstream = Serializer.createXStream();
		xstream.registerConverter(new BaseSettingsConverter());
		xstream.alias("CIfolder", ConnectionDescriptor.class);
		try (OutputStream out = Files.newOutputStream(connections.resolve(ConnectionsReader.FILE_NAME))) {
			xstream.toXML(List.of(connection), out);
		}
		ExportItem task = new ExportItem("Desktop export", null);
		Path tasks = Files.createDirectories(AppDataPaths.getTasksDir());
		try (OutputStream out = Files.newOutputStream(tasks.resolve(task.getId() + ".task"))) {
			Serializer.createXStream().toXML(task, out);
		}

		SettingsImporter importer = new SettingsImporter();
		assertTrue(importer.getImportableFeatures().containsAll(EnumSet.of(FeatureArea.CONNECTIONS, FeatureArea.TASKS)),
				importer.getImportableFeatures().toString());
		Shell shell = new Shell(Display.getDefault());
		try {
			importer.importFeatures(shell, EnumSet.of(FeatureArea.CONNECTIONS, FeatureArea.TASKS));
		} finally {
			shell.dispose();
		}

		ConnectionDescriptor imported = ConnectionManager2.getInstance().getConnectionStore().getConnectionDescriptors().stream()
				.filter(c -> c.getName().equals("Desktop connection")).findFirst().orElseThrow();
		assertEquals(ConnectionFolders.IMPORT_FOLDER_ID, imported.getParentId());
		DataItem importedTask = TaskRepository.getInstance().findById(task.getId());
		assertEquals("Desktop export", importedTask.getName());
		assertTrue(Files.exists(TaskRepository.getTasksDirectory().resolve(task.getId() + ".task")));
	}
}
