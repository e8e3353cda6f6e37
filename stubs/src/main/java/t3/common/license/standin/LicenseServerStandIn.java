// Stand-in for the licence server (activation codes and licence refresh), which cannot be had.
// It listens on this machine only and refuses every request, so no licence is ever issued.
package t3.common.license.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A licence server on the loopback address that answers every activation and refresh with
 * 403 Forbidden. Point the program at it with {@code -D3t.licenseServer=<address()>}.
 */
public final class LicenseServerStandIn implements AutoCloseable {

	private final HttpServer server;

	private LicenseServerStandIn(HttpServer server) {
		this.server = server;
	}

	/** Starts the stand-in on the given port of this machine; 0 picks a free port. */
	public static LicenseServerStandIn start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", LicenseServerStandIn::refuse);
		server.start();
		return new LicenseServerStandIn(server);
	}

	/** The base address for the system property 3t.licenseServer. */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		String request;
		try (InputStream in = exchange.getRequestBody()) {
			request = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
		String path = exchange.getRequestURI().getPath();
		String what = path.endsWith("/activate") ? "Activation code " + abbreviate(request)
				: path.endsWith("/refresh") ? "License refresh" : "Request " + path;
		byte[] body = (what + " refused: this license server issues no licenses.").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(403, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String abbreviate(String text) {
		return text.length() > 40 ? text.substring(0, 40) + "..." : text;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Runs the stand-in on the port given (default 8743, the program's default address). */
	public static void main(String[] args) throws IOException {
		LicenseServerStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8743);
		System.out.println("License server stand-in refusing all requests at " + standIn.address());
	}
}
