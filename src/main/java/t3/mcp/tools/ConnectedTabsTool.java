/*
 * Builds a JSON reply that describes open tabs with database context. It takes snapshots from the
 * singleton AiHelperService, keeps those that TabFilter.filterSupported passes, and maps each one
 * to an ordered map of tab identity, connection and namespace fields. An empty filtered list
 * yields a single message object instead of an empty array. A serialization failure is logged and
 * returned as a fixed error JSON string rather than thrown.
 */
package t3.mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.pmw.tinylog.Logger;

import t3.mcp.mongo.JsonMapper;
import t3.mcp.tabs.AiHelperService;
import t3.mcp.tabs.TabFilter;
import t3.mcp.tabs.GeneratedTarget;

/**
 * Lists connected tabs that expose database context and formats them
 * for MCP responses.
 */
public class ConnectedTabsTool {
    /**
     * Executes the MCP tool.
     *
     * @return JSON-formatted list of connected tabs, or a message when none are available
     */
    public String execute() {
        try {
            List<GeneratedTarget> snapshots = TabFilter.filterSupported(AiHelperService.getInstance().listSnapshots());
            // When nothing matches, the reply has a different shape: a "message" object rather
            // than {"tabs": [], "count": 0}.
            if (snapshots.isEmpty()) {
                return JsonMapper.prettyWriter().writeValueAsString(Map.of("message",
                        "No connected tabs with database context are currently open."));
            }

            List<Map<String, Object>> tabs = snapshots.stream()
                    .map(snapshot -> {
                        // LinkedHashMap keeps the keys in insertion order for the pretty-printed
                        // JSON, and it accepts null values, which Map.of rejects.
                        Map<String, Object> tabData = new LinkedHashMap<>();
                        tabData.put("tabId", snapshot.id().toString());
                        tabData.put("tabName", snapshot.name());
                        tabData.put("tabType", snapshot.type().name());
                        tabData.put("connectionAvailable", snapshot.connectionAvailable());
                        tabData.put("connectionId", snapshot.connectionId());
                        tabData.put("connectionName", snapshot.connectionName());
                        tabData.put("databaseName", snapshot.databaseName());
                        tabData.put("collectionName", snapshot.collectionName());
                        return tabData;
                    })
                    .toList();

            // The count is the size of the filtered snapshot list, so it always equals the number
            // of entries in "tabs".
            return JsonMapper.prettyWriter().writeValueAsString(Map.of(
                    "tabs", tabs,
                    "count", snapshots.size()));
        } catch (JsonProcessingException e) {
            Logger.error(e, "Failed to serialize connected tabs to JSON");
            // The fallback is a hand-written literal, so the error reply does not itself depend on
            // Jackson serialization.
            return "{\"error\": \"Failed to serialize connected tabs to JSON.\"}";
        }
    }
}
