/*
 * Runs a health assessment of one MongoDB collection and returns it as pretty-printed JSON.
 * assessHealth resolves the connection and checks the namespace. It then asks CollectionInspector
 * for stats, indexes, index stats and sampled documents, and passes them to a HealthAnalyzer that
 * lives as long as the tool. Checks the inspector could not run are added to the result as notes.
 * The result is then turned into insertion-ordered maps and serialized. If the JSON exceeds a
 * character cap, the issue list is cut down to critical and warning issues and a truncated flag is
 * added.
 */
package t3.mcp.tools;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import t3.mcp.connection.ConnectionProvider;
import t3.mcp.mongo.CollectionRef;
import t3.mcp.mongo.CollectionReport;
import t3.mcp.mongo.CollectionInspector;
import t3.mcp.mongo.JsonMapper;
import t3.mcp.mongo.ToolArgs;
import t3.mcp.tools.health.CollectionData;
import t3.mcp.tools.health.ComponentScore;
import t3.mcp.tools.health.HealthAnalyzer;
import t3.mcp.tools.health.HealthIssue;
import t3.mcp.tools.health.HealthResult;
import t3.mcp.tools.health.ReportBuilder;
import t3.mcp.tools.health.Severity;
import app.utils.connman.MongoServerConnection;

public class CollectionHealthTool {

    /**
     * Used when the caller gives no sample size, or one of zero or less.
     */
    private static final int DEFAULT_SAMPLE_SIZE = 100;
    /**
     * Upper bound on the number of documents sampled; larger requests are cut down to this.
     */
    private static final int MAX_SAMPLE_SIZE = 1000;
    /**
     * Cap on the serialized report, counted in Java chars (UTF-16 units), not bytes.
     */
    private static final int MAX_REPORT_LENGTH = 4096;

    private final ConnectionProvider connectionProvider;
    /**
     * Created once per tool and shared by every assessHealth call on this instance.
     */
    private final HealthAnalyzer analyzer;

    public CollectionHealthTool(ConnectionProvider connectionProvider) {
        this.connectionProvider = Objects.requireNonNull(connectionProvider, "connectionProvider must not be null");
        this.analyzer = new HealthAnalyzer();
    }

    /**
     * The connection is resolved before the namespace is checked. The sample size is clamped
     * before the inspector runs, so the inspector never receives null or more than 1000.
     */
    String assessHealth(CollectionHealthRequest request) throws JsonProcessingException {
        MongoServerConnection connection = ToolArgs.getConnectedConnection(connectionProvider, request.connectionId());
        requireNamespace(request.database(), request.collection());
        CollectionReport report = CollectionInspector.collectionReport(
            connection,
            new CollectionRef(request.database(), request.collection()),
            clampSampleSize(request.sampleSize())
        );

        CollectionData collectionData = new CollectionData(
            report.getStats(),
            report.getIndexes(),
            report.getIndexStats(),
            report.getSampleDocuments()
        );

        HealthResult analyzed = analyzer.analyze(collectionData);
        // Merged after analysis so the inspector's skipped checks appear in the output alongside
        // the analyzer's own.
        HealthResult result = mergeSkippedChecks(analyzed, report.getSkippedChecks());
        return toJsonWithinLimit(buildReport(request.database(), request.collection(), result), result);
    }

    private void requireNamespace(String database, String collection) {
        if (database == null || database.isBlank()) {
            throw new IllegalArgumentException("database is required");
        }
        if (collection == null || collection.isBlank()) {
            throw new IllegalArgumentException("collection is required");
        }
    }

    /**
     * Example: null, 0 or -5 give 100; 250 stays 250; 5000 becomes 1000.
     */
    private int clampSampleSize(Integer sampleSize) {
        if (sampleSize == null || sampleSize <= 0) {
            return DEFAULT_SAMPLE_SIZE;
        }
        return Math.min(sampleSize, MAX_SAMPLE_SIZE);
    }

    /**
     * Returns the analyzed result untouched when the inspector skipped nothing. Otherwise it
     * rebuilds the result: it copies scores and issues, adds the analyzer's skipped checks as
     * notes before the inspector's, and builds with the analyzer's weights.
     */
    private HealthResult mergeSkippedChecks(HealthResult result, List<String> skippedChecks) {
        if (skippedChecks.isEmpty()) {
            return result;
        }

        ReportBuilder builder = HealthResult.builder();
        for (ComponentScore score : result.getScores()) {
            builder.addScore(score);
        }
        for (HealthIssue issue : result.getIssues()) {
            builder.addIssue(issue);
        }
        for (String skippedCheck : result.getSkippedChecks()) {
            builder.addNote(skippedCheck);
        }
        for (String skippedCheck : skippedChecks) {
            builder.addNote(skippedCheck);
        }
        return builder.build(HealthAnalyzer.WEIGHTS);
    }

    /**
     * Insertion-ordered maps keep the JSON keys in this order. Overall and component statuses are
     * lower-cased. The skippedChecks key appears only when there is at least one.
     */
    private Map<String, Object> buildReport(String database, String collection, HealthResult result) {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("database", database);
        report.put("collection", collection);
        report.put("overallScore", result.getOverallScore());
        report.put("overallStatus", result.getOverallStatus().name().toLowerCase());
        report.put("scores", buildScoreEntries(result.getScores()));
        report.put("issues", buildIssueEntries(result.getIssues()));
        if (!result.getSkippedChecks().isEmpty()) {
            report.put("skippedChecks", result.getSkippedChecks());
        }
        return report;
    }

    private List<Map<String, Object>> buildScoreEntries(List<ComponentScore> scores) {
        List<Map<String, Object>> scoreEntries = new ArrayList<>(scores.size());
        for (ComponentScore score : scores) {
            Map<String, Object> scoreEntry = new LinkedHashMap<>();
            scoreEntry.put("category", score.getCategory());
            scoreEntry.put("score", score.getScore());
            scoreEntry.put("status", score.getStatus().name().toLowerCase());
            scoreEntries.add(scoreEntry);
        }
        return scoreEntries;
    }

    private List<Map<String, Object>> buildIssueEntries(List<HealthIssue> issues) {
        List<Map<String, Object>> issueEntries = new ArrayList<>(issues.size());
        for (HealthIssue issue : issues) {
            issueEntries.add(buildIssueEntry(issue));
        }
        return issueEntries;
    }

    private Map<String, Object> buildIssueEntry(HealthIssue issue) {
        Map<String, Object> issueEntry = new LinkedHashMap<>();
        // Severity keeps its enum name as is, unlike the lower-cased statuses elsewhere in the
        // report.
        issueEntry.put("severity", issue.getSeverity().name());
        issueEntry.put("category", issue.getCategory());
        issueEntry.put("code", issue.getCode());
        issueEntry.put("message", issue.getMessage());
        issueEntry.put("recommendation", issue.getRecommendation());
        return issueEntry;
    }

    /**
     * The limit is checked on the full pretty-printed text; output of up to 4096 chars is returned
     * unchanged.
     */
    private String toJsonWithinLimit(Map<String, Object> report, HealthResult result) throws JsonProcessingException {
        String json = JsonMapper.prettyWriter().writeValueAsString(report);
        if (json.length() <= MAX_REPORT_LENGTH) {
            return json;
        }
        return truncateReport(report, result);
    }

    /**
     * Mutates the given report: issues is replaced by its critical and warning entries and
     * truncated is set to true. Because issues already exists, LinkedHashMap keeps it in its
     * original position, and truncated is appended as the last key.
     */
    private String truncateReport(Map<String, Object> report, HealthResult result) {
        List<Map<String, Object>> criticalIssues = new ArrayList<>();
        for (HealthIssue issue : result.getIssues()) {
            if (isSevereIssue(issue)) {
                criticalIssues.add(buildIssueEntry(issue));
            }
        }
        report.put("issues", criticalIssues);
        report.put("truncated", true);
        try {
            return JsonMapper.prettyWriter().writeValueAsString(report);
        } catch (JsonProcessingException e) {
            // Falls back to a hand-built JSON string carrying only an error text and the overall
            // score.
            return "{\"error\": \"Response too large\", \"overallScore\": " + result.getOverallScore() + "}";
        }
    }

    /**
     * Issues of any other severity are dropped when the report is truncated.
     */
    private boolean isSevereIssue(HealthIssue issue) {
        return issue.getSeverity() == Severity.CRITICAL || issue.getSeverity() == Severity.WARNING;
    }

}
