// Stand-in for the vendor's online services, which cannot be had: the update server (update
// descriptor), the announcement server (push notifications), the team-sharing server (shared
// folders, invitations, quick shares and their events) and the telemetry sink. It listens on this
// machine only and publishes nothing by itself: no update, no announcement and no shared folder
// exists until one is published or made through it.
package stubs.vendor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bson.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * <p>The vendor's services on the loopback address:
 * <ul>
 * <li>{@code GET /updates.xml}: the update descriptor, with one entry per published version;</li>
 * <li>{@code GET /notifications?after=<id>}: the announcements published after that id;</li>
 * <li>{@code /share/...} (with a bearer token): the team-sharing server, {@link ShareServerStandIn}
 * (shared folders, invitations, their resources, quick shares and the users' events);</li>
 * <li>{@code POST /telemetry/<kind>}: stores a telemetry record (events, errors, crashes).</li>
 * </ul>
 * Point the program at it with {@code -D3t.updateUrl=<address()>/updates.xml},
 * {@code -D3t.notificationServer=<address()>/notifications}, {@code -D3t.shareServer=<address()>/share}
 * and {@code -D3t.telemetryServer=<address()>/telemetry}; its default port 8745 is the program's
 * default address for all four.
 */
public final class VendorServicesStandIn implements AutoCloseable {

	private final HttpServer server;
	private final List<String> versions = new CopyOnWriteArrayList<>();
	private final List<Document> notifications = new CopyOnWriteArrayList<>();
	private final ShareServerStandIn share = new ShareServerStandIn();
	private final Map<String, List<Document>> telemetry = new ConcurrentHashMap<>();

	private VendorServicesStandIn(HttpServer server) {
		this.server = server;
	}

	/** Starts the stand-in on the given port of this machine; 0 picks a free port. */
	public static VendorServicesStandIn start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		VendorServicesStandIn standIn = new VendorServicesStandIn(server);
		server.createContext("/updates.xml", standIn::updates);
		server.createContext("/notifications", standIn::notifications);
		server.createContext("/share/", exchange -> standIn.share.handle(exchange, "/share"));
		server.createContext("/telemetry/", standIn::telemetry);
		server.start();
		return standIn;
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Publishes a version on the update server. */
	public void publishVersion(String version) {
		versions.add(version);
	}

	/** Publishes an announcement; its id is its position, counted from 1. */
	public void publishNotification(String title, String message) {
		notifications.add(new Document("id", notifications.size() + 1).append("title", title).append("message", message));
	}

	/** The telemetry records received of one kind (events, errors, crashes). */
	public List<Document> telemetry(String kind) {
		return List.copyOf(telemetry.getOrDefault(kind, List.of()));
	}

	private void updates(HttpExchange exchange) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<updateDescriptor>\n");
		for (String version : versions) {
			xml.append("  <entry newVersion=\"").append(version).append("\" archive=\"false\" singleBundle=\"false\"/>\n");
		}
		xml.append("</updateDescriptor>\n");
		send(exchange, 200, "application/xml", xml.toString());
	}

	private void notifications(HttpExchange exchange) throws IOException {
		long after = longParameter(exchange.getRequestURI(), "after");
		List<Document> newer = new ArrayList<>();
		for (Document notice : notifications) {
			if (notice.getInteger("id") > after) newer.add(notice);
		}
		send(exchange, 200, "application/json", new Document("notifications", newer).toJson());
	}

	private void telemetry(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 405, "text/plain", "POST only");
			return;
		}
		String kind = exchange.getRequestURI().getPath().substring("/telemetry/".length());
		telemetry.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).add(Document.parse(readBody(exchange)));
		send(exchange, 204, null, null);
	}

	private static long longParameter(URI uri, String name) {
		String query = uri.getRawQuery();
		if (query == null) return 0;
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && kv[0].equals(name)) {
				try {
					return Long.parseLong(kv[1]);
				} catch (NumberFormatException e) {
					return 0;
				}
			}
		}
		return 0;
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Runs the stand-in on the port given (default 8745, the program's default address). */
	public static void main(String[] args) throws IOException {
		VendorServicesStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8745);
		System.out.println("Vendor services stand-in (no updates, announcements or shared folders yet) at " + standIn.address());
	}
}
