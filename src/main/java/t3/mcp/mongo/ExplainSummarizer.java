/*
 * Flattens an explain plan tree into an ExplainSummary. summarize creates a fresh
 * ExplainAccumulator and collectStages walks the tree depth-first in pre-order, with the root
 * first. For each node it records COLLSCAN warnings, notes any index used, adds counts to the
 * totals and appends a stage row. The accumulator is then copied into immutable collections.
 */
package t3.mcp.mongo;

import java.util.List;
import java.util.Set;

/**
 * Summarizes MongoDB explain output into typed summary objects.
 */
public class ExplainSummarizer {

    private static final long POLL_INTERVAL_MS = 1000;

    public static ExplainSummary summarize(t3.utils.explain.ExplainResult explainResult) {
        if (explainResult == null || explainResult.getRoot() == null) {
            // A missing result or missing root yields an empty summary with no warnings and zero
            // totals, not null.
            return new ExplainSummary(false, List.of(), Set.of(), 0, 0, 0, List.of());
        }

        ExplainAccumulator acc = new ExplainAccumulator();
        collectStages(explainResult.getRoot(), acc);

        // The first argument is true exactly when at least one COLLSCAN warning was recorded.
        return new ExplainSummary(
                !acc.warnings.isEmpty(),
                List.copyOf(acc.warnings),
                Set.copyOf(acc.indexNames),
                acc.totals.totalDocsExamined,
                acc.totals.totalKeysExamined,
                acc.totals.totalReturned,
                List.copyOf(acc.stages)
        );
    }

    private static void collectStages(
            t3.utils.explain.PlanStage node, ExplainAccumulator acc) {
        if (node == null) {
            return;
        }

        String stage = node.getStageName();
        String index = indexName(node);
        // This flag is read before addStage appends the current node, so it is true only for the
        // root node. accumulateReturned relies on this to take the final result count from the
        // root alone.
        boolean wasEmpty = acc.stages.isEmpty();

        collectCollScan(node, stage, acc);
        collectIndexUse(stage, index, acc);
        accumulateTotals(node, wasEmpty, acc);
        addStage(node, stage, index, acc);
        walkChildren(node, acc);
    }

    private static void collectCollScan(
            t3.utils.explain.PlanStage node, String stage, ExplainAccumulator acc) {
        // For example, a COLLSCAN reporting 500 documents examined produces "COLLSCAN examined 500
        // documents". A zero or negative count produces the generic message instead.
        if ("COLLSCAN".equals(stage)) {
            long docs = node.getDocsExamined();
            String warning = (docs > 0)
                    ? String.format("COLLSCAN examined %d documents", docs)
                    : "COLLSCAN detected (full collection scan)";
            acc.warnings.add(warning);
        }
    }

    private static void collectIndexUse(
            String stage, String index, ExplainAccumulator acc) {
        // The Set removes duplicates, so an index scanned by several branches appears once. IDHACK
        // stages carry no indexName, so the _id index name is added directly.
        if ("IXSCAN".equals(stage) || "COUNT_SCAN".equals(stage)) {
            if (index != null) {
                acc.indexNames.add(index);
            }
        } else if ("IDHACK".equals(stage)) {
            acc.indexNames.add("_id_");
        }
    }

    private static void accumulateTotals(
            t3.utils.explain.PlanStage node, boolean wasEmpty, ExplainAccumulator acc) {
        // Negative counts, such as -1 for a figure that was not reported, are clamped to 0 so they
        // cannot lower the totals.
        long docs = Math.max(0, node.getDocsExamined());
        long keys = Math.max(0, node.getKeysExamined());
        long returned = Math.max(0, node.getReturned());

        // Only accumulate examined from leaf stages
        if (node.getChildren().isEmpty()) {
            // Example: for FETCH over IXSCAN, only the IXSCAN's docs and keys are added, and the
            // FETCH's own docsExamined is not counted.
            acc.totals.totalDocsExamined += docs;
            acc.totals.totalKeysExamined += keys;
        }

        // Root node (first stage) returned = final result count
        accumulateReturned(wasEmpty, returned, node, acc);
    }

    private static void accumulateReturned(
            boolean wasEmpty, long returned,
            t3.utils.explain.PlanStage node, ExplainAccumulator acc) {
        if (!wasEmpty) {
            return;
        }

        // If the root reports no returned documents, the sum of its direct children's clamped
        // returned counts is used. For example, children returning 3 and 4 give 7.
        if (returned > 0) {
            acc.totals.totalReturned = returned;
        } else {
            for (t3.utils.explain.PlanStage child : node.getChildren()) {
                acc.totals.totalReturned += Math.max(0, child.getReturned());
            }
        }
    }

    private static void addStage(
            t3.utils.explain.PlanStage node, String stage,
            String index, ExplainAccumulator acc) {
        long docs = Math.max(0, node.getDocsExamined());
        long keys = Math.max(0, node.getKeysExamined());
        // Prefers the measured execution time and falls back to the estimate when the measured
        // value is negative.
        long time = node.getExecutionTimeMillis() >= 0
                ? node.getExecutionTimeMillis() : node.getExecutionTimeEstimate();

        acc.stages.add(new ExplainStage(
                stage, docs, keys, time,
                node.getReturned(), index));
    }

    private static void walkChildren(
            t3.utils.explain.PlanStage node, ExplainAccumulator acc) {
        for (t3.utils.explain.PlanStage child : node.getChildren()) {
            collectStages(child, acc);
        }
    }

    /**
     * Returns null when stage info is absent or its indexName is not a String.
     */
    private static String indexName(t3.utils.explain.PlanStage node) {
        if (node.getStageInfo() == null) {
            return null;
        }
        Object indexName = node.getStageInfo().get("indexName");
        return indexName instanceof String ? (String) indexName : null;
    }
}
