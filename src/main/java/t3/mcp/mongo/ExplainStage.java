package t3.mcp.mongo;

/**
 * One stage of an explain plan with its counters; negative counters mean "not reported".
 */
public record ExplainStage(String stage, long docsExamined, long keysExamined, long executionTimeMs,
                           long returned, String indexName) {
}
