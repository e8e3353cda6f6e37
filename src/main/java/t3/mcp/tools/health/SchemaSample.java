package t3.mcp.tools.health;

import java.util.Map;

/**
 * Field paths of the sampled documents with the type names seen at each, and the deepest nesting.
 */
record SchemaSample(Map fieldTypes, int maxDepth) {
}
