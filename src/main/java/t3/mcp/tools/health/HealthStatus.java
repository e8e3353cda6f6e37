/*
 * Status that ReportBuilder.build assigns by overall score: 80 and up, 50 to 79, or below 50.
 */
package t3.mcp.tools.health;

public enum HealthStatus {
    HEALTHY,
    DEGRADED,
    UNHEALTHY
}
