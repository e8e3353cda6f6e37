package t3.mcp.mongo;

import java.util.List;
import java.util.Set;

/**
 * Summary of an explain plan: collection scan warnings, indexes used, totals and the stages in
 * pre-order.
 */
public record ExplainSummary(boolean hasCollScan, List<String> collScanWarnings, Set<String> indexesUsed,
                             long totalDocsExamined, long totalKeysExamined, long totalReturned,
                             List<ExplainStage> stages) {

    /** A collection scan is the performance issue this summary reports. */
    public boolean hasPerformanceIssue() {
        return hasCollScan;
    }

    /** Time of the root stage, or 0 when the plan has no timing. */
    public long executionTimeMs() {
        // Stages are in pre-order, so the first one is the root. An unreported, negative time
        // becomes 0.
        return stages.isEmpty() ? 0 : Math.max(0, stages.get(0).executionTimeMs());
    }
}
