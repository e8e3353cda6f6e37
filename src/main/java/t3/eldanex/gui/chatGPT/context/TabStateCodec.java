/*
 * Converts AI Helper context items and tab targets to and from string-keyed maps, the form in
 * which they are stored and restored. Writing goes through itemToMap and reading through
 * mapToItem, and tab targets pass through ContextItem in both directions. Reading is lenient:
 * blank or unparseable values fall back to defaults instead of failing, so partial or differently
 * keyed stored state can still be restored.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

final class TabStateCodec {
    private TabStateCodec() {
    }

    static Map<String, Object> tabToMap(t3.mcp.tabs.GeneratedTarget target) {
        return itemToMap(ContextItem.fromTarget(target));
    }

    static t3.mcp.tabs.GeneratedTarget mapToTab(Map<String, Object> map) {
        // Goes through mapToItem, so missing ids, names and tab types get the same defaults as
        // context items.
        final ContextItem item = mapToItem(map);
        return new t3.mcp.tabs.GeneratedTarget(item.itemId(),
                item.displayName(),
                item.tabType() != null ? item.tabType() : t3.mcp.tabs.TabKind.OTHER,
                item.connectionAvailable(),
                item.connectionId(),
                item.connectionName(),
                item.databaseName(),
                item.collectionName());
    }

    static Map<String, Object> itemToMap(ContextItem item) {
        final Map<String, Object> map = new HashMap<>();
        // Kind must be non-null here, since its name is taken directly.
        map.put("kind", item.kind().name());
        // Id and name are each written under two keys with the same value, itemId/tabId and
        // displayName/tabName; mapToItem accepts either key.
        map.put("itemId", item.itemId() != null ? item.itemId().toString() : null);
        map.put("tabId", item.itemId() != null ? item.itemId().toString() : null);
        map.put("displayName", item.displayName());
        map.put("tabName", item.displayName());
        map.put("tabType", item.tabType() != null ? item.tabType().name() : null);
        map.put("connectionAvailable", item.connectionAvailable());
        map.put("connectionId", item.connectionId());
        map.put("connectionName", item.connectionName());
        map.put("databaseName", item.databaseName());
        map.put("collectionName", item.collectionName());
        return map;
    }

    static ContextItem mapToItem(Map<String, Object> map) {
        // Every value except connectionAvailable is cast to String, matching what itemToMap
        // writes; a missing or unknown kind becomes TAB.
        final ViewMode kind = parseKind((String) map.get("kind"));
        final Optional<UUID> parsedUuid = parseUuid(StringUtils.firstNonBlank(
                (String) map.get("itemId"),
                (String) map.get("tabId")));
        // The warning is logged only for TAB items, but a missing id is replaced by a random UUID
        // for every kind, so the restored item does not keep a stable id.
        if (parsedUuid.isEmpty() && ViewMode.TAB.equals(kind)) {
            Logger.warn("Restoring AI Helper TAB selection with generated UUID (missing in stored state): {}",
                    StringUtils.defaultIfBlank((String) map.get("displayName"), "Unknown"));
        }
        final UUID itemId = parsedUuid.orElseGet(UUID::randomUUID);
        final String displayName = StringUtils.firstNonBlank((String) map.get("displayName"), (String) map.get("tabName"));
        final t3.mcp.tabs.TabKind tabType = parseTabType((String) map.get("tabType")).orElse(t3.mcp.tabs.TabKind.OTHER);
        // Only a stored Boolean true counts; a missing value or the string "true" gives false.
        final boolean connectionAvailable = Boolean.TRUE.equals(map.get("connectionAvailable"));
        return new ContextItem(kind,
                itemId,
                StringUtils.defaultIfBlank(displayName, "Unnamed"),
                (String) map.get("connectionId"),
                (String) map.get("connectionName"),
                (String) map.get("databaseName"),
                (String) map.get("collectionName"),
                tabType,
                connectionAvailable);
    }

    static List<Map<String, Object>> itemsToMaps(List<ContextItem> items) {
        final List<Map<String, Object>> result = new ArrayList<>();
        for (ContextItem item : items) {
            result.add(itemToMap(item));
        }
        return result;
    }

    /**
     * A null list yields an empty, mutable list rather than null.
     */
    static List<ContextItem> mapsToItems(List<Map<String, Object>> maps) {
        final List<ContextItem> result = new ArrayList<>();
        if (maps == null) {
            return result;
        }
        for (Map<String, Object> map : maps) {
            result.add(mapToItem(map));
        }
        return result;
    }

    static Optional<UUID> parseUuid(String value) {
        return parseOrEmpty(value, UUID::fromString);
    }

    static Optional<t3.mcp.tabs.TabKind> parseTabType(String value) {
        return parseOrEmpty(value, t3.mcp.tabs.TabKind::valueOf);
    }

    private static ViewMode parseKind(String value) {
        return parseOrEmpty(value, ViewMode::valueOf).orElse(ViewMode.TAB);
    }

    /**
     * Blank input and any IllegalArgumentException from the parser become empty. UUID.fromString
     * and Enum.valueOf both throw that type on bad text, such as "not-a-uuid" or an unknown enum
     * name.
     */
    private static <T> Optional<T> parseOrEmpty(String raw, Function<String, T> parser) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(parser.apply(raw));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
