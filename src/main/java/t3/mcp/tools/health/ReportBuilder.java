/*
 * Accumulates component scores, issues and notes, then turns them into an immutable HealthResult.
 * build averages the scores by the given per-name weights, rounds the result, maps it to a status
 * and sorts the issues; buildWithDefaultWeights weights every component equally. The add methods
 * may be called in any order before build, and because build copies the lists, it can be called
 * again.
 */
package t3.mcp.tools.health;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder for creating HealthResult with fluent API.
 */
public class ReportBuilder {
    /**
     * Names are not deduplicated, so two scores with the same name are both weighted.
     */
    private final List scores = new ArrayList<>();
    private final List issues = new ArrayList<>();
    private final List notes = new ArrayList<>();

    /**
     * Adds a score component.
     */
    public ReportBuilder addScore(ComponentScore score) {
        scores.add(score);
        return this;
    }

    /**
     * Adds a score component from its name and score.
     */
    public ReportBuilder addComponentScore(String name, int score) {
        scores.add(ComponentScore.of(name, score));
        return this;
    }

    /**
     * Adds an issue.
     */
    public ReportBuilder addIssue(HealthIssue issue) {
        issues.add(issue);
        return this;
    }

    /**
     * Adds a note.
     */
    public ReportBuilder addNote(String note) {
        notes.add(note);
        return this;
    }

    /**
     * Builds the final HealthResult.
     * Weights should be provided by the caller.
     */
    public HealthResult build(Map weights) {
        double weightedSum = 0;
        double totalWeight = 0;

        for (ComponentScore score : (List<ComponentScore>) scores) {
            // Weight values must be Double or the cast fails; a score whose name has no weight is
            // left out of the average but still appears in the result.
            Double weight = (Double) weights.get(score.name());
            if (weight != null) {
                weightedSum += score.score() * weight;
                totalWeight += weight;
            }
        }

        // Dividing by the total weight means the weights need not sum to 1. With no weighted score
        // the overall is 0, hence UNHEALTHY; Math.round turns 79.5 into 80, which is HEALTHY.
        int overallScore = totalWeight > 0 ? (int) Math.round(weightedSum / totalWeight) : 0;

        HealthStatus status;
        if (overallScore >= 80) {
            status = HealthStatus.HEALTHY;
        } else if (overallScore >= 50) {
            status = HealthStatus.DEGRADED;
        } else {
            status = HealthStatus.UNHEALTHY;
        }

        // Sort issues by severity
        List<HealthIssue> sortedIssues = new ArrayList<>(issues);
        // Sorts ascending by the ordinal of each issue's severity; List.sort is stable, so equal
        // severities keep their insertion order.
        sortedIssues.sort(Comparator.comparingInt(a -> a.severity().ordinal()));

        // The copies keep the result independent of later builder calls.
        return new HealthResult(
            overallScore,
            status,
            Collections.unmodifiableList(new ArrayList<>(scores)),
            Collections.unmodifiableList(sortedIssues),
            Collections.unmodifiableList(new ArrayList<>(notes))
        );
    }

    /**
     * Builds the final HealthResult with equal weights.
     */
    public HealthResult buildWithDefaultWeights() {
        // Every name gets 1.0, so the overall score is the plain mean: 80, 100 and 70 give 83.
        Map equalWeights = new HashMap<>();
        for (ComponentScore score : (List<ComponentScore>) scores) {
            equalWeights.put(score.name(), 1.0);
        }
        return build(equalWeights);
    }
}
