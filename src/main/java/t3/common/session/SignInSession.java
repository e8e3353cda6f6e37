package t3.common.session;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.eclipse.swt.program.Program;

import t3.utils.swt.SwtUtils;

/**
 * One sign-in to the account through the browser: the account server opens a sign-in request,
 * the browser goes to the page the server names, and the program asks the server whether the
 * sign-in has completed. A completed sign-in yields the activation code that the browser also
 * shows. The server's address comes from the system property {@value #SERVER_PROPERTY}; without
 * it the session asks this machine ({@value #DEFAULT_SERVER}).
 */
public final class SignInSession {

	public static final String SERVER_PROPERTY = "3t.accountServer"; //$NON-NLS-1$
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8746"; //$NON-NLS-1$

	private static final Duration TIMEOUT = Duration.ofSeconds(10);

	/** What the server says of the sign-in. */
	public enum State {
		PENDING,
		SIGNED_IN
	}

	/**
	 * The default JDK client does not follow redirects, so a redirecting answer reaches the status
	 * checks as it is.
	 */
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
	/**
	 * Volatile because start() sets these on an HTTP client thread while poll() and
	 * getActivationCode() run elsewhere.
	 */
	private volatile String requestId;
	private volatile String activationCode;

	/**
	 * Opens the sign-in request and hands the sign-in page to the browser.
	 */
	public CompletableFuture<Void> start() {
		HttpRequest request = HttpRequest.newBuilder(URI.create(serverAddress() + "/v1/signin")) //$NON-NLS-1$
				.timeout(TIMEOUT)
				.POST(HttpRequest.BodyPublishers.noBody())
				.build();
		return http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
			// The body is two lines, the request ID then the sign-in page; trimmed first so a
			// trailing line break adds no empty line. \R takes both \n and \r\n.
			String[] lines = response.body().trim().split("\\R"); //$NON-NLS-1$
			// Throwing here completes the returned future exceptionally, with the IOException as
			// cause.
			if (response.statusCode() != 200 || lines.length < 2) {
				throw new CompletionException(new IOException("The account server refused the sign-in (HTTP " //$NON-NLS-1$
						+ response.statusCode() + "): " + response.body())); //$NON-NLS-1$
			}
			requestId = lines[0];
			String page = lines[1];
			// Launched through the UI thread, as this callback runs on an HTTP client thread.
			SwtUtils.runOnUiThreadAsync(() -> Program.launch(page));
		});
	}

	/**
	 * Asks the server how the sign-in stands.
	 *
	 * @throws IOException when the server refuses the sign-in or cannot be reached
	 */
	public State poll() throws IOException, InterruptedException {
		// Until start() has completed there is no request to ask about.
		if (requestId == null) {
			throw new IOException("No sign-in was started"); //$NON-NLS-1$
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(serverAddress() + "/v1/signin/" + requestId)) //$NON-NLS-1$
				.timeout(TIMEOUT)
				.GET()
				.build();
		HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
		// 200 means signed in, with the code as body; 202 means still waiting; any other status
		// throws.
		switch (response.statusCode()) {
		case 200:
			activationCode = response.body().trim();
			return State.SIGNED_IN;
		case 202:
			return State.PENDING;
		default:
			throw new IOException("The account server refused the sign-in (HTTP " + response.statusCode() + "): " //$NON-NLS-1$ //$NON-NLS-2$
					+ response.body());
		}
	}

	/**
	 * The activation code of a completed sign-in, or null.
	 */
	public String getActivationCode() {
		return activationCode;
	}

	static String serverAddress() {
		// Read on each call, so the property can change between requests.
		return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
	}
}
