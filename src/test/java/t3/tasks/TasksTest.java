/*
 * Registers a connection to an in-memory MongoDB server with the program's connection manager and
 * keeps its id, which each task names as its source or target. TaskRepository and TaskScheduler
 * are reached through shared instances rather than created per test. The tests save, reload, run,
 * export and import a task. They also check that a failing import says why, that a one-shot
 * schedule runs, and the next-run times of cron expressions and a monthly schedule.
 */
package t3.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.model.DataItem;
import t3.model.ExportItem;
import t3.model.JsonImportItem;
import t3.utils.connman.model.ServerEntry;
import t3.utils.export.ContainerTarget;
import t3.utils.export.ExportFormat;
import t3.utils.export.run.Connections;
import t3.utils.export.run.ExportSpec;
import t3.utils.export.run.ImportSpec;
import t3.utils.export.run.SourceSpec;

/**
 * Saved tasks: stored and read back, renamed, foldered, written to and opened from disk, run
 * without their editor, and run by the in-program scheduler.
 */
class TasksTest {

	@TempDir
	static Path home;

	private static MongoServer server;
	private static UUID connectionId;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		// Set first, so anything that reads user.home afterwards sees the temporary folder.
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("local");
		settings.setStandaloneAddress(new ServerEntry("localhost", server.bind().getPort()));
		// Connections.open is given only the id, so the settings must be added to the manager
		// first.
		MongoConnectionManager.getInstance().add(settings);
		connectionId = settings.getId();
		connection = Connections.open(connectionId);
		connection.getDatabase("shop").getCollection("orders").insertMany(List.of(new Document("_id", 1), new Document("_id", 2)));
	}

	@AfterAll
	static void stop() {
		MongoConnectionManager.getInstance().disconnectAll();
		server.shutdownNow();
	}

	/**
	 * Builds an export of shop.orders as JSON into one file; the task is not saved until the
	 * caller saves it.
	 */
	private static ExportItem exportTask(String name, Path out) {
		return new ExportItem(name, new ExportSpec().addSource(SourceSpec.collection(connectionId, "shop", "orders"))
				.setFormat(ExportFormat.JSON).setTarget(ContainerTarget.file(out.toString())));
	}

	@Test
	void savedTasksComeBackFromTheirFilesAndRun() throws Exception {
		TaskRepository repository = TaskRepository.getInstance();
		// The item returned here serves as a folder: its id later becomes the parent of the saved
		// task.
		DocsView folder = repository.createTask(null, "Nightly");
		// A second name that differs only in case is expected to throw IOException, so names are
		// compared without regard to case.
		assertThrows(IOException.class, () -> repository.createTask(null, "nightly"));
		Path out = home.resolve("orders.json");
		ExportItem task = exportTask("orders to json", out);
		// The task is both saved under the folder and added; reload must then bring it back from
		// what was saved.
		repository.saveTask(folder.getId(), task, null);
		repository.addTask(task);

		repository.reload();
		// The folder's only child is the saved task.
		DataItem read = repository.listChildren(folder.getId()).get(0);
		assertEquals("orders to json", read.getName());
		assertEquals(ExportFormat.JSON, ((ExportItem) read).getSpec().getFormat());
		assertNotNull(repository.findTask(folder.getId(), "orders to json", read.getType(), null));

		// Runs the reloaded task without an editor; if it fails, the assertion shows its message.
		TaskResult result = TaskService.run(read);
		assertTrue(result.isSuccess(), result.getMessage());
		// Counts "_id" in the file: split with limit -1 keeps empty trailing pieces, so 2 matches
		// give 3 pieces, and 3 - 1 = 2, one for each order.
		assertEquals(2, Files.readString(out).split("\"_id\"", -1).length - 1);

		// Save to disk and open from disk give a second task with its own id.
		Path file = home.resolve("exported.task");
		repository.exportTask(read, file);
		DataItem opened = repository.importTask(file);
		// Importing gives the task a new id but keeps its name.
		assertFalse(opened.getId().equals(read.getId()));
		assertEquals(read.getName(), opened.getName());

		// Deleting the folder is expected to remove its children as well.
		repository.deleteTask(folder);
		assertTrue(repository.listChildren(folder.getId()).isEmpty());
	}

	@Test
	void aTaskThatCannotRunSaysWhy() {
		// The source file does not exist; the run is expected to fail with a message naming the
		// file rather than throw.
		JsonImportItem missing = new JsonImportItem("missing file",
				new ImportSpec().setSourcePath(home.resolve("nope.json").toString()).setTarget(connectionId, "shop", "in"));
		TaskResult result = TaskService.run(missing);
		assertFalse(result.isSuccess());
		assertTrue(result.getMessage().contains("nope.json"), result.getMessage());
	}

	@Test
	void theSchedulerRunsATaskInsideTheProgram() throws Exception {
		Path out = home.resolve("scheduled.json");
		ExportItem task = exportTask("scheduled export", out);
		// A null folder places the task at the top level.
		TaskRepository.getInstance().saveTask(null, task, null);
		TaskRepository.getInstance().addTask(task);

		TaskSchedule schedule = new TaskSchedule();
		schedule.setMode(TaskSchedule.Mode.ONCE);
		// Due one second from now; the loop below polls every 100 ms for at most 100 rounds, about
		// ten seconds, until a last result appears.
		schedule.setStart(LocalDateTime.now().plusSeconds(1));
		TaskScheduler.INSTANCE.schedule(task, schedule);
		for (int i = 0; i < 100 && TaskScheduler.INSTANCE.getLastResult(task) == null; i++) {
			Thread.sleep(100);
		}
		assertTrue(TaskScheduler.INSTANCE.getLastResult(task).startsWith("Succeeded"), TaskScheduler.INSTANCE.getLastResult(task));
		assertTrue(Files.exists(out));
		// A ONCE schedule that has run leaves no next run, hence null.
		assertEquals(null, TaskScheduler.INSTANCE.getNextRun(task));
	}

	@Test
	void schedulesFindTheirNextRun() {
		LocalDateTime monday = LocalDateTime.of(2024, 1, 1, 10, 30);
		assertEquals(LocalDateTime.of(2024, 1, 1, 10, 45), CronExpression.parse("*/15 * * * *").next(monday));
		assertEquals(LocalDateTime.of(2024, 1, 5, 8, 0), CronExpression.parse("0 8 * * 5").next(monday));
		// Minute 61 lies outside 0 to 59, so parsing is refused.
		assertThrows(IllegalArgumentException.class, () -> CronExpression.parse("61 * * * *"));

		TaskSchedule monthly = new TaskSchedule();
		monthly.setMode(TaskSchedule.Mode.MONTHLY);
		monthly.setStart(LocalDateTime.of(2024, 1, 1, 0, 0));
		monthly.setTime(java.time.LocalTime.of(2, 0));
		// Day 0 is expected to mean the month's last day, which gives the 31st at 02:00.
		monthly.getMonthDays().add(0);
		assertEquals(LocalDateTime.of(2024, 1, 31, 2, 0), monthly.nextRun(monday));
		// An end on the 15th comes before the 31st, so no run is left and nextRun returns null.
		monthly.setEnd(java.time.LocalDate.of(2024, 1, 15));
		assertEquals(null, monthly.nextRun(monday));
	}
}
