// Stand-in for the maker's remote services, which cannot be had: the task server that tasks and
// views are saved on ("Save on Remote Server"), the team-sharing server, and the Access Manager's
// audit endpoint. It listens on this machine only and accepts what the program sends.
package stubs.remote;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Accepts JSON requests on the loopback address. A POST or PUT with a bearer token is stored under
 * its path and answered 201 with {"id": ...}; a request without a token is answered 401, as an
 * expired session is. A GET answers the bodies stored under its path as a JSON array
 * ("/health" answers {"status":"ok"}). Start it with {@code main [port]} and point the program's
 * remote-server and Access Manager addresses at {@code http://127.0.0.1:<port>}.
 */
public final class RemoteServicesStandIn implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();

    private RemoteServicesStandIn(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
    }

    public static RemoteServicesStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        RemoteServicesStandIn standIn = new RemoteServicesStandIn(server);
        server.start();
        return standIn;
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bodies received under a path, oldest first. */
    public List<String> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, List.of()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        try (exchange) {
            if (method.equals("GET")) {
                if (path.equals("/health")) {
                    answer(exchange, 200, "{\"status\":\"ok\"}");
                } else {
                    answer(exchange, 200, "[" + String.join(",", received(path)) + "]");
                }
                return;
            }
            if (!method.equals("POST") && !method.equals("PUT")) {
                answer(exchange, 405, "{\"error\":\"Method not allowed\"}");
                return;
            }
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= "Bearer ".length()) {
                answer(exchange, 401, "{\"error\":\"Not signed in\"}");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (body.isBlank()) {
                answer(exchange, 400, "{\"error\":\"Empty request\"}");
                return;
            }
            received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(body);
            String id = UUID.randomUUID().toString();
            answer(exchange, 201, "{\"id\":\"" + id + "\",\"url\":\"" + address() + path + "/" + id + "\"}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        RemoteServicesStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8790);
        System.out.println("Remote services stand-in listening on " + standIn.address());
        Thread.currentThread().join();
    }
}
