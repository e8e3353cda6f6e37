package t3.common.license;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.pmw.tinylog.Logger;

import t3.common.lic2.Certificate3T;

/**
 * The client of the licence server: it trades an activation code, or the stored usage token when
 * it is due, for a licence, and keeps the licence only when its certificates verify. The server's
 * address comes from the system property {@value #SERVER_PROPERTY}; without it the client asks
 * this machine ({@value #DEFAULT_SERVER}).
 */
public final class TabKind {

	public static final String SERVER_PROPERTY = "3t.licenseServer"; //$NON-NLS-1$
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8743"; //$NON-NLS-1$

	private static final Duration TIMEOUT = Duration.ofSeconds(10);
	private static final TabKind instance = new TabKind();

	/**
	 * The connect limit stays fixed; setRequestTimeout only changes the limit each request sets
	 * for the answer.
	 */
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

	/** How long a request to the licence server may take; the start sets it (AppServices). */
	private static volatile Duration requestTimeout = TIMEOUT;

	private TabKind() {
	}

	public static void setRequestTimeout(Duration timeout) {
		// The field is volatile, so a timeout set at start is seen by requests sent from other
		// threads.
		requestTimeout = timeout;
	}

	public static TabKind getInstance() {
		return instance;
	}

	/**
	 * Sends an activation code; the future completes once the licence it brings is verified and
	 * stored, or fails with the server's refusal.
	 */
	public CompletableFuture<Void> activate(String code) {
		// Storing, validating and saving run in thenApply, on the thread that completes the
		// response. Checked failures are wrapped so the future fails with them.
		return http.sendAsync(request("activate", code), HttpResponse.BodyHandlers.ofString()) //$NON-NLS-1$
				.thenApply(response -> {
					try {
						store(response);
						return null;
					}
					catch (Exception ex) {
						throw new CompletionException(ex);
					}
				});
	}

	/**
	 * Trades the stored usage token for a fresh licence.
	 *
	 * @return whether a new licence was verified and stored
	 */
	public boolean refresh() {
		LicenseStorage storage = LicenseStorage.getInstance();
		StoredLicense current = storage.loadLicense();
		if (current == null) {
			return false;
		}
		// The attempt is recorded before sending, so failed attempts count too.
		storage.setLastRefreshAttempt(Instant.now());
		try {
			// On any failure store throws before saving, and the current licence stays in storage.
			store(http.send(request("refresh", current.getUsageToken().encodeBase64()), HttpResponse.BodyHandlers.ofString())); //$NON-NLS-1$
			return true;
		}
		catch (InterruptedException ex) {
			// An interruption restores the flag and returns false without logging.
			Thread.currentThread().interrupt();
		}
		catch (Exception ex) {
			Logger.warn("License refresh failed: {}", ex.getMessage()); //$NON-NLS-1$
		}
		return false;
	}

	static String serverAddress() {
		// The property is read on every request, so a change applies to the next one.
		return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
	}

	private static HttpRequest request(String action, String body) {
		return HttpRequest.newBuilder(URI.create(serverAddress() + "/v1/" + action)) //$NON-NLS-1$
				.timeout(requestTimeout)
				.header("Content-Type", "text/plain; charset=utf-8") //$NON-NLS-1$ //$NON-NLS-2$
				.POST(HttpRequest.BodyPublishers.ofString(body))
				.build();
	}

	/**
	 * The answer is the usage token on the first line and the certificate chain, joined by ";",
	 * on the second.
	 */
	private static void store(HttpResponse<String> response) throws Exception {
		if (response.statusCode() != 200) {
			throw new IOException("The license server refused the request (HTTP " + response.statusCode() + "): " + response.body()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// \R splits on any line break, CRLF included. Lines after the second are ignored.
		String[] lines = response.body().trim().split("\\R"); //$NON-NLS-1$
		if (lines.length < 2) {
			throw new IOException("The license server sent no certificate chain"); //$NON-NLS-1$
		}
		Set<Certificate3T> chain = new HashSet<>();
		// split drops trailing empty strings, so a final ";" adds nothing. An empty piece between
		// two separators fails as not a valid certificate.
		for (String cert : lines[1].split(";")) { //$NON-NLS-1$
			chain.add(Certificate3T.fromBase64Encoded(cert));
		}
		StoredLicense license = new StoredLicense(Certificate3T.fromBase64Encoded(lines[0]), chain);
		// Validation comes before saving, so a licence that fails verification is never stored.
		LicenseValidator.validate(license);
		LicenseStorage.getInstance().saveLicense(license);
	}
}
