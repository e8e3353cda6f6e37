package t3.mcp.tools.health;

/**
 * The 0 to 100 score of one health category (index, schema, storage).
 */
public record ComponentScore(String name, int score) {

    /**
     * The score is stored as given; values outside 0 to 100 are not clamped.
     */
    public static ComponentScore of(String name, int score) {
        return new ComponentScore(name, score);
    }

    public String getCategory() {
        return name;
    }

    public int getScore() {
        return score;
    }

    /** Same bands as the overall status: 80 and up healthy, 50 to 79 degraded, below 50 unhealthy. */
    public HealthStatus getStatus() {
        // For example, 80 is healthy, 79 and 50 are degraded, and 49 is unhealthy.
        if (score >= 80) {
            return HealthStatus.HEALTHY;
        }
        return score >= 50 ? HealthStatus.DEGRADED : HealthStatus.UNHEALTHY;
    }
}
