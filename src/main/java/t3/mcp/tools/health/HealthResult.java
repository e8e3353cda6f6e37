package t3.mcp.tools.health;

import java.util.List;

/**
 * The outcome of a health check: overall score and status, the category scores, the issues
 * (most severe first) and the checks that could not run.
 */
public record HealthResult(int overallScore, HealthStatus overallStatus, List<ComponentScore> scores,
                           List<HealthIssue> issues, List<String> skippedChecks) {

    /**
     * The record stores its lists as given. Putting issues most severe first is left to whoever
     * builds it.
     */
    public static ReportBuilder builder() {
        return new ReportBuilder();
    }

    /**
     * The get accessors repeat the record accessors under bean-style names.
     */
    public int getOverallScore() {
        return overallScore;
    }

    public HealthStatus getOverallStatus() {
        return overallStatus;
    }

    public List<ComponentScore> getScores() {
        return scores;
    }

    public List<HealthIssue> getIssues() {
        return issues;
    }

    public List<String> getSkippedChecks() {
        return skippedChecks;
    }
}
