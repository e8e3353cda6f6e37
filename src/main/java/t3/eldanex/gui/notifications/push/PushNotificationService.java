/*
 * Polls a notification server on a background daemon thread and shows each new notice as an info
 * notification. start schedules poll once, since a second call finds the executor set and returns,
 * and it registers stop as a shutdown task. Each poll reads the last shown id from the state file
 * and asks the server for notices after it. It then shows those with higher ids in the order
 * received and writes back the largest id shown. Failures are logged at debug level and the next
 * scheduled run tries again.
 */
package t3.eldanex.gui.notifications.push;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.eclipse.swt.program.Program;
import org.pmw.tinylog.Logger;

import app.utils.AppPaths;
import app.utils.PermissionChecker;
import t3.utils.gui.dialogs.notifications.MessageSeverity;
import t3.utils.gui.dialogs.notifications.Notification;
import t3.utils.gui.panels.NotificationStyle;

/**
 * <p>Shows the announcements that the vendor publishes for this product: the notification server
 * is asked every {@value #POLL_MINUTES} minutes for the notices after the last one shown, and each
 * new one pops up once. The id of the last notice shown is kept in {@value #STATE_FILE} in the
 * settings folder.
 *
 * <p>The server's address comes from the system property {@value #SERVER_PROPERTY}; without it
 * this machine is asked ({@value #DEFAULT_SERVER}).
 */
public final class PushNotificationService {

	public static final String SERVER_PROPERTY = "3t.notificationServer";
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8745/notifications";

	static final long POLL_MINUTES = 30;
	static final String STATE_FILE = "pushNotifications.txt";
	private static final Duration TIMEOUT = Duration.ofSeconds(10);

	/**
	 * Null while not running; only read and set under the class lock in start and stop.
	 */
	private static ScheduledExecutorService executor;

	private PushNotificationService() {
	}

	public static synchronized void start() {
		if (executor != null) return;
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "PushNotifications");
			t.setDaemon(true);
			return t;
		});
		// The first poll runs at once; each later one starts 30 minutes after the previous one
		// ends, so polls never overlap.
		executor.scheduleWithFixedDelay(PushNotificationService::poll, 0, POLL_MINUTES, TimeUnit.MINUTES);
		PermissionChecker.addShutdownTask(PushNotificationService::stop);
	}

	static synchronized void stop() {
		if (executor != null) {
			// Interrupts a poll in progress; resetting to null lets start schedule again.
			executor.shutdownNow();
			executor = null;
		}
	}

	private static void poll() {
		Path state = AppPaths.resolve(STATE_FILE);
		try {
			// A missing file gives 0, so every notice is asked for; content that is not a number
			// throws NumberFormatException, caught below as a RuntimeException.
			long lastShown = Files.isRegularFile(state) ? Long.parseLong(Files.readString(state, StandardCharsets.UTF_8).strip()) : 0L;
			// Spaces in the app name become '+', so "My App" with nothing shown yet gives
			// product=My+App&after=0.
			String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + "?product=" + PermissionChecker.getAppName().replace(' ', '+')
					+ "&after=" + lastShown;
			HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
					.send(HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build(), HttpResponse.BodyHandlers.ofString());
			// Any other status ends the run without writing the state file.
			if (response.statusCode() != 200) return;
			// A body without a notifications list gives an empty list.
			List<Document> notices = Document.parse(response.body()).getList("notifications", Document.class, List.of());
			for (Document notice : notices) {
				long id = notice.get("id", Number.class).longValue();
				// lastShown rises as notices are shown, so a repeated id, or a lower id after a
				// higher one, is skipped.
				if (id <= lastShown) continue;
				String rawLink = notice.getString("url");
				// Only http and https links get a "Learn more" action; any other url leaves the
				// notice without one.
				String link = rawLink != null && (rawLink.startsWith("https://") || rawLink.startsWith("http://")) ? rawLink : null;
				MessageSeverity.INSTANCE.show(new Notification(NotificationStyle.INFO, notice.getString("title"), notice.getString("message"),
						link == null ? null : "Learn more", link == null ? null : () -> Program.launch(link), true));
				// Kept in memory until after the loop, so a failure midway leaves the file
				// unchanged and those notices are shown again next run.
				lastShown = id;
			}
			Files.writeString(state, Long.toString(lastShown), StandardCharsets.UTF_8);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that shutdownNow set, so it is not lost.
			Thread.currentThread().interrupt();
		} catch (IOException | RuntimeException e) {
			Logger.debug("No push notifications: {}", e.getMessage());
		}
	}
}
