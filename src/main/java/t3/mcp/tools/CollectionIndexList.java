package t3.mcp.tools;

import java.util.List;
import java.util.Map;

/**
 * The described indexes of one collection, as list_indexes returns them.
 */
record CollectionIndexList(String database, String collection, List<Map<String, Object>> indexes, int count) {
}
