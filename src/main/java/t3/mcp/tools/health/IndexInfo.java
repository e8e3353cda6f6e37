package t3.mcp.tools.health;

import java.util.List;

/**
 * An index name with its key fields in order, for the redundant prefix check.
 */
record IndexInfo(String name, List<String> fields) {
}
