package t3.mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import t3.mcp.connection.ConnectResult;

/**
 * Opens a saved MongoDB connection through the shared connection manager and
 * returns the public MCP acknowledgment payload.
 */
public class ConnectTool {
    private final t3.mcp.connection.ConnectionProvider connectionManager;

    /**
     * Creates the connect tool.
     *
     * @param connectionManager shared MCP connection manager
     */
    public ConnectTool(t3.mcp.connection.ConnectionProvider connectionManager) {
        this.connectionManager = connectionManager;
    }

    /**
     * Connects to the specified MongoDB server and formats the
     * acknowledgment payload.
     */
    String connect(String connectionIdValue) throws JsonProcessingException {
        // The id is turned into a UUID before the connection manager is called.
        UUID connectionId = t3.mcp.mongo.ToolArgs.parseConnectionId(connectionIdValue);
        // Success or failure of the connect is reported through the result's success and message
        // fields.
        ConnectResult result = this.connectionManager.openConnection(connectionId);

        return t3.mcp.mongo.JsonMapper.prettyWriter().writeValueAsString(this.buildConnectResult(connectionId, result));
    }

    /**
     * A LinkedHashMap keeps the JSON keys in the order success, connectionId, message.
     */
    private Map<String, Object> buildConnectResult(UUID connectionId, ConnectResult result) {
        Map<String, Object> response = new LinkedHashMap<>();
        // success and message are passed through unchanged from the manager's result.
        response.put("success", result.success());
        // The parsed UUID is echoed back, so the returned id is in canonical form rather than the
        // raw argument text.
        response.put("connectionId", connectionId.toString());
        response.put("message", result.message());
        return response;
    }
}
