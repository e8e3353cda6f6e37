/*
 * Creates a synchronous MCP server on the given streamable transport provider, advertises tool
 * support, registers the tool specifications from the tool service, and reports the count and
 * version in the log. close shuts the MCP server down gracefully.
 */
package t3.mcp.server;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpStreamableServerTransportProvider;

import org.pmw.tinylog.Logger;

import t3.mcp.connection.ConnectionProvider;
import t3.mcp.connection.McpRegistry;
import t3.mcp.tools.Studio3TToolService;
import app.utils.PermissionChecker;

public class McpProtocolServer implements AutoCloseable {

    private static final String serverName = "DataDesk";

    private final McpSyncServer syncServer;

    /**
     * Uses the McpRegistry singleton as the ConnectionProvider.
     */
    public McpProtocolServer(McpStreamableServerTransportProvider transportProvider) {
        this(transportProvider, McpRegistry.getInstance());
    }

    public McpProtocolServer(McpStreamableServerTransportProvider transportProvider,
                              ConnectionProvider analyzeSchemaTool) {
        // The tool service is built around the given connection provider and supplies both the
        // tool specifications and their count.
        Studio3TToolService toolService = new Studio3TToolService(analyzeSchemaTool);
        // The reported server version comes from PermissionChecker.
        String serverVersion = PermissionChecker.getInstance().getVersion();

        this.syncServer = McpServer.sync(transportProvider)
                .serverInfo(serverName, serverVersion)
                .capabilities(McpSchema.ServerCapabilities.builder()
                        .tools(true)
                        .build())
                .tools(toolService.getMcpToolSpecifications())
                .build();

        Logger.info("DataDesk MCP Server initialized with {0} tools ({1})",
                toolService.getMcpToolCount(), serverVersion);
    }

    @Override
    public void close() {
        // Exceptions are logged, not thrown, so McpHttpServer.stop always goes on to stop Jetty.
        try {
            syncServer.closeGracefully();
            Logger.info("DataDesk MCP Server closed");
        } catch (Exception e) {
            Logger.error(e, "Error closing DataDesk MCP Server");
        }
    }
}
