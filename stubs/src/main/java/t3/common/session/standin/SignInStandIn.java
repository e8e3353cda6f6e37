// Stand-in for the account (sign-in) server, which cannot be had. It listens on this machine only,
// opens sign-in requests and shows a sign-in page on which no account can sign in, so every
// sign-in stays pending.
package t3.common.session.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An account server on the loopback address. {@code POST /v1/signin} opens a request and answers
 * its id and the address of its sign-in page; {@code GET /v1/signin/<id>} answers 202 (pending)
 * for a known request and 404 otherwise; {@code GET /signin/<id>} is the page, which says that
 * nobody can sign in here. Point the program at it with {@code -D3t.accountServer=<address()>}.
 */
public final class SignInStandIn implements AutoCloseable {

	private final HttpServer server;
	private final Set<String> requests = ConcurrentHashMap.newKeySet();

	private SignInStandIn(HttpServer server) {
		this.server = server;
	}

	/** Starts the stand-in on the given port of this machine; 0 picks a free port. */
	public static SignInStandIn start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		SignInStandIn standIn = new SignInStandIn(server);
		server.createContext("/", standIn::handle);
		server.start();
		return standIn;
	}

	/** The base address for the system property 3t.accountServer. */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** How many sign-in requests were opened. */
	public int requestCount() {
		return requests.size();
	}

	private void handle(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (method.equals("POST") && path.equals("/v1/signin")) {
			String id = UUID.randomUUID().toString();
			requests.add(id);
			answer(exchange, 200, "text/plain", id + "\n" + address() + "/signin/" + id);
		} else if (method.equals("GET") && path.startsWith("/v1/signin/")) {
			boolean known = requests.contains(path.substring("/v1/signin/".length()));
			answer(exchange, known ? 202 : 404, "text/plain", known ? "pending" : "unknown sign-in request");
		} else if (method.equals("GET") && path.startsWith("/signin/")) {
			answer(exchange, 200, "text/html",
					"<html><body><p>Sign-in stand-in: no account can sign in here.</p></body></html>");
		} else {
			answer(exchange, 404, "text/plain", "not found");
		}
	}

	private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Runs the stand-in on the port given (default 8746, the program's default address). */
	public static void main(String[] args) throws IOException {
		SignInStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8746);
		System.out.println("Sign-in stand-in (no account can sign in) at " + standIn.address());
	}
}
