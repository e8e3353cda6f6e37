package t3.mcp.mongo;

/**
 * One section of a collection report: its value, or the reason it was skipped.
 */
public record SectionResult(Object value, String skipReason) {

    public static SectionResult of(Object value) {
        return new SectionResult(value, null);
    }

    public static SectionResult skipped(String reason) {
        return new SectionResult(null, reason);
    }

    /**
     * Skipped only when a reason was given; a null value with no reason still counts as a result.
     */
    public boolean isSkipped() {
        return skipReason != null;
    }
}
