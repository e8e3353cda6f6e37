/*
 * Builds the list_connections response from the provider's saved connections. Each connection
 * becomes an ordered map of id, name, connected flag and server address, and the list is written
 * as indented JSON together with its count.
 */
package t3.mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import t3.mcp.connection.ConnectionInfo;
import t3.mcp.connection.ConnectionProvider;
import t3.mcp.mongo.JsonMapper;

/**
 * Lists the saved connections with their id, name, open state and masked server address.
 */
public class ListConnectionsTool {
    private final ConnectionProvider connectionProvider;

    public ListConnectionsTool(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    String execute() throws JsonProcessingException {
        List<ConnectionInfo> connections = connectionProvider.listConnections();
        List<Map<String, Object>> entries = connections.stream()
            .map(connection -> {
                Map<String, Object> entry = new LinkedHashMap<>();
                // The UUID is written in string form, which is the text ToolArgs.parseConnectionId
                // reads back when a tool is given a connectionId.
                entry.put("connectionId", connection.connectionId().toString());
                entry.put("name", connection.name());
                entry.put("isConnected", connection.connected());
                entry.put("serverAddress", connection.serverAddress());
                return entry;
            })
            .toList();

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("connections", entries);
        // The count equals the number of entries, so an empty provider list gives an empty array
        // and 0.
        response.put("count", entries.size());
        return JsonMapper.prettyWriter().writeValueAsString(response);
    }
}
