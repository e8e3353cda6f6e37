/*
 * Static helpers for tool handlers that parse loosely typed arguments, resolve a live connection,
 * read numeric statistics and format sizes. Bad input is reported as IllegalArgumentException, and
 * errorResult wraps a message as an error tool result.
 */
package t3.mcp.mongo;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.Optional;
import java.util.UUID;

import org.bson.Document;

import t3.mcp.connection.ConnectionProvider;
import app.utils.connman.MongoServerConnection;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;

public class ToolArgs {

    /**
     * Ordered largest first so that formatBytes can match index i to the threshold 2^(40-10i).
     */
    private static final String[] SIZE_UNITS = {"TB", "GB", "MB", "KB"};

    private ToolArgs() {
        // Static utility - no instantiation
    }

    /**
     * Both a blank value and a malformed value raise IllegalArgumentException. The second message
     * includes the rejected text.
     */
    public static UUID parseConnectionId(String connectionIdStr) {
        if (connectionIdStr == null || connectionIdStr.isBlank()) {
            throw new IllegalArgumentException("connectionId is required");
        }
        try {
            return UUID.fromString(connectionIdStr);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid connectionId format: " + connectionIdStr);
        }
    }

    /**
     * The true argument marks the result as an error, and the text is prefixed with "Error: ".
     */
    public static McpSchema.CallToolResult errorResult(String message) {
        return new McpSchema.CallToolResult("Error: " + message, true);
    }

    /**
     * Numbers are narrowed with intValue, so 3.9 becomes 3 and large longs wrap. Strings are
     * parsed without trimming, so " 12" fails and "abc" raises IllegalArgumentException.
     */
    public static Integer toInteger(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Must be a number, got: " + value);
        }
    }

    /**
     * A string is true only for "true" in any letter case. Any other non-null, non-Boolean value,
     * such as the number 1, gives false.
     */
    public static Boolean toBoolean(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return false;
    }

    /**
     * A missing connection and a disconnected one raise the same exception.
     */
    public static MongoServerConnection getConnectedConnection(ConnectionProvider schemaTool,
                                                      String connectionId) {
        UUID id = parseConnectionId(connectionId);
        Optional<MongoServerConnection> connOpt = schemaTool.getConnection(id);
        if (connOpt.isEmpty() || !connOpt.get().isConnected()) {
            throw new IllegalArgumentException(
                "Connection not found or not connected: " + connectionId);
        }
        return connOpt.get();
    }

    /**
     * Null or blank input gives an empty Document. The label only names the argument in the error
     * message.
     */
    public static Document parseDocument(String json, String label) {
        if (json == null || json.isBlank()) {
            return new Document();
        }
        try {
            return Document.parse(json);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                String.format("Invalid JSON for %s: %s", label, e.getMessage()));
        }
    }

    /**
     * A missing key or a non-numeric value gives 0. A Double 2.7 gives 2.
     */
    public static long getLong(Document doc, String key) {
        Object value = doc.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return 0;
    }

    /**
     * Same rules as getLong, but the value is read through a DocumentAttribute child node.
     */
    public static long getLongValue(DocumentAttribute stats, String key) {
        DocumentNode node = stats.getChild(key);
        if (node == null) {
            return 0;
        }
        Object value = node.getValue();
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return 0;
    }

    /**
     * Example: 1536 fails the TB, GB and MB thresholds, meets 1024, and gives "1.50 KB". 1023
     * gives "1023 B", as does any negative value in the same form. Locale.US keeps the decimal
     * point as a dot.
     */
    public static String formatBytes(long bytes) {
        for (int i = 0; i < SIZE_UNITS.length; i++) {
            long threshold = 1L << (40 - (i * 10));
            if (bytes >= threshold) {
                return String.format(java.util.Locale.US,
                    "%.2f %s", (double) bytes / threshold, SIZE_UNITS[i]);
            }
        }
        return bytes + " B";
    }
}
