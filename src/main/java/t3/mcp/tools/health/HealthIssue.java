/*
 * One health finding, made of severity, category, code, message and recommendation. Factories fix
 * the severity, and bean-style getters return the record components.
 */
package t3.mcp.tools.health;

/**
 * One finding of the health check, with what to do about it.
 */
public record HealthIssue(Severity severity, String category, String code, String message, String recommendation) {

    /**
     * Sets severity CRITICAL; critical, warning and info differ only in the severity they pass.
     */
    public static HealthIssue critical(String category, String code, String message, String recommendation) {
        return new HealthIssue(Severity.CRITICAL, category, code, message, recommendation);
    }

    public static HealthIssue warning(String category, String code, String message, String recommendation) {
        return new HealthIssue(Severity.WARNING, category, code, message, recommendation);
    }

    public static HealthIssue info(String category, String code, String message, String recommendation) {
        return new HealthIssue(Severity.INFO, category, code, message, recommendation);
    }

    /**
     * These getX methods mirror the record accessors for code that expects bean-style names.
     */
    public Severity getSeverity() {
        return severity;
    }

    public String getCategory() {
        return category;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getRecommendation() {
        return recommendation;
    }
}
