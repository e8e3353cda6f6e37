/*
 * Builds, starts and stops an embedded Jetty server that serves the MCP Streamable HTTP transport.
 * start wires a connector on the configured host and port, a shared Jackson mapper, the transport
 * provider, the protocol server that binds tools to it, a servlet context and a JSON error
 * handler. Requests pass through an origin and rate filter, then a session filter on the MCP
 * endpoint, then the transport servlet. start and stop are synchronized, and the running flag
 * makes repeated calls no-ops.
 */
package t3.mcp.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.json.jackson.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServlet;

import java.time.Duration;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.pmw.tinylog.Logger;

import t3.utils.logging.TelemetryReporter;

public class McpHttpServer {

    private final McpServerConfig config;
    /**
     * Both references are null before a successful start and after stop.
     */
    private Server jettyServer;
    private McpProtocolServer protocolServer;
    /**
     * Atomic so isRunning can be read without taking the object's lock.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public McpHttpServer() {
        this(McpServerConfig.DEFAULT);
    }

    public McpHttpServer(McpServerConfig config) {
        this.config = config;
    }

    public synchronized void start() throws Exception {
        // A second start while running only logs a warning and returns.
        if (running.get()) {
            Logger.warn("MCP server is already running");
            return;
        }

        Logger.info("Starting DataDesk MCP Server on {}:{}", config.getHost(), config.getPort());

        // Kept in a local until startup succeeds, so a failed start never publishes a half-built
        // server.
        Server server = new Server();
        try {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost(config.getHost());
            connector.setPort(config.getPort());
            server.addConnector(connector);

            ObjectMapper jsonMapper = new ObjectMapper();
            // Unknown JSON properties are ignored instead of failing deserialization.
            jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            HttpServletStreamableServerTransportProvider transportProvider =
                    HttpServletStreamableServerTransportProvider.builder()
                            .jsonMapper(new JacksonMcpJsonMapper(jsonMapper))
                            .mcpEndpoint(config.getMcpEndpoint())
                            .keepAliveInterval(Duration.ofSeconds(15))
                            .build();

            // Built before server.start() so the MCP server exists before the connector accepts
            // requests.
            McpProtocolServer protocol = new McpProtocolServer(transportProvider);
            server.setHandler(buildHandler(config, jsonMapper, transportProvider));
            server.setErrorHandler(new JsonErrorHandler(jsonMapper));
            server.start();
            // Fields and the running flag are set only after Jetty started, so a failed start
            // leaves this object stopped and start can be called again.
            this.jettyServer = server;
            this.protocolServer = protocol;
            running.set(true);

            Logger.info("DataDesk MCP Server started successfully");
            Logger.info("MCP endpoint (Streamable HTTP): {}", config.getUrl());
            TelemetryReporter.INSTANCE.logMcpServerStarted();
        } catch (Exception e) {
            TelemetryReporter.INSTANCE.logMcpServerStartFailed(e.getClass().getSimpleName());
            // Stops whatever part of Jetty came up; a failure here is only debug-logged so the
            // original exception is the one rethrown.
            try {
                server.stop();
            } catch (Exception cleanupFailure) {
                Logger.debug(cleanupFailure, "Failed to clean up Jetty server after startup failure");
            }
            throw e;
        }
    }

    /**
     * Static and package-visible so the handler chain can be built without starting a server.
     */
    static ServletContextHandler buildHandler(McpServerConfig config,
                                              ObjectMapper jsonMapper,
                                              HttpServlet transport) {
        // No servlet HTTP sessions; the MCP session is tracked by SessionFilter through a request
        // header.
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        handler.setContextPath("/");

        // The throttle permits one pass per 60 seconds, measured with System.nanoTime.
        OriginRateLimitFilter filter = new OriginRateLimitFilter(
                new OriginValidator(config.getPort()),
                new RequestThrottle(Duration.ofSeconds(60), System::nanoTime));
        // Added first, so it runs before the session filter for every path; only plain REQUEST
        // dispatches are filtered.
        handler.addFilter(new FilterHolder(filter), "/*",
                EnumSet.of(DispatcherType.REQUEST));

        // Mapped only to the MCP endpoint path, so other paths reach the servlet without session
        // checks.
        handler.addFilter(new FilterHolder(new SessionFilter(jsonMapper)),
                config.getMcpEndpoint(),
                EnumSet.of(DispatcherType.REQUEST));

        handler.addServlet(new ServletHolder("mcp", transport), "/*");
        return handler;
    }

    /**
     * Closes the protocol server first, then Jetty, each in its own try so a failure in one does
     * not skip the other.
     */
    public synchronized void stop() {
        if (!running.get()) {
            Logger.debug("MCP server is not running");
            return;
        }

        Logger.info("Stopping DataDesk MCP Server");

        try {
            McpProtocolServer pending = protocolServer;
            // The field is cleared before closing, so a later stop or getProtocolServer never sees
            // a closed instance.
            protocolServer = null;
            if (pending != null) {
                pending.close();
            }
        } catch (Exception e) {
            Logger.error(e, "Error closing MCP server");
        }

        try {
            Server pending = jettyServer;
            jettyServer = null;
            if (pending != null) {
                pending.stop();
            }
        } catch (Exception e) {
            Logger.error(e, "Error stopping Jetty server");
        }

        // Cleared even if either close step failed, so start can run again.
        running.set(false);
        Logger.info("DataDesk MCP Server stopped");
        TelemetryReporter.INSTANCE.logMcpServerStopped();
    }

    public boolean isRunning() {
        return running.get();
    }

    public McpServerConfig getConfig() {
        return config;
    }

    /**
     * Null whenever the server is not running.
     */
    public McpProtocolServer getProtocolServer() {
        return protocolServer;
    }
}
