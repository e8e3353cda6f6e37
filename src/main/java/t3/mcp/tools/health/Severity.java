package t3.mcp.tools.health;

/**
 * Enum representing severity levels for health issues.
 */
public enum Severity {
    /**
     * Declaration order is the sort order for issues, so reordering these constants changes report
     * ordering.
     */
    CRITICAL,
    WARNING,
    INFO
}
