package t3.utils.telemetry;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.PermissionChecker;
import t3.utils.settings.AiSettingsChecker;

/**
 * <p>Posts telemetry records as JSON to the telemetry server, and only while the user allows
 * anonymous telemetry data. Each record carries the installation id and the program version.
 *
 * <p>The server's address comes from the system property {@value #SERVER_PROPERTY}; without it
 * this machine is asked ({@value #DEFAULT_SERVER}).
 */
public final class TelemetryClient {

	/**
	 * The address is read on every send, so a changed property takes effect for the next record.
	 */
	public static final String SERVER_PROPERTY = "3t.telemetryServer";
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8745/telemetry";

	/**
	 * The same ten seconds bound connecting and each whole request.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(10);
	private static final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

	private TelemetryClient() {
	}

	public static boolean isEnabled() {
		return AiSettingsChecker.getInstance().isSendAnonymousTelemetryData();
	}

	/**
	 * Sends the record to {@code <server>/<path>}.
	 *
	 * @return completes with whether the server accepted the record; false without consent
	 */
	public static CompletableFuture<Boolean> send(String path, Document record) {
		// Consent is checked on every send, so events queued before consent was withdrawn are not
		// posted; no request is built then.
		if (!isEnabled()) return CompletableFuture.completedFuture(false);
		Document body = new Document("installationId", AiSettingsChecker.getInstance().getInstallationId())
				.append("version", PermissionChecker.getVersion())
				.append("record", record);
		// The path is appended after a slash as it is; a result that is not a valid URI throws
		// here rather than through the future.
		HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + "/" + path))
				.timeout(TIMEOUT)
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body.toJson()))
				.build();
		// Any 2xx status counts as accepted and the body is ignored; a failed or timed-out request
		// is logged at debug level and completes with false.
		return http.sendAsync(request, HttpResponse.BodyHandlers.discarding())
				.thenApply(response -> response.statusCode() / 100 == 2)
				.exceptionally(e -> {
					Logger.debug("Telemetry not sent: {}", e.getMessage());
					return false;
				});
	}
}
