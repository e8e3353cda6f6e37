/*
 * Running sums filled in by ExplainSummarizer during one plan walk.
 */
package t3.mcp.mongo;

class ExplainTotals {

    long totalDocsExamined;

    long totalKeysExamined;

    long totalReturned;
}
