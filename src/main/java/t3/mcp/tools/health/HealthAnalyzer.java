/*
 * Scores a MongoDB collection's health from 0 to 100 in three areas (indexes, schema from sampled
 * documents, and storage statistics) and combines them into one result. analyze runs the three
 * scorers in that order against one shared ReportBuilder. Each scorer starts at 100, subtracts
 * fixed penalties from its checks, floors at zero, and records issues or notes on the builder as
 * it goes. A scorer whose input is absent returns a neutral 100 and adds a note instead of an
 * issue. The builder then weights the three scores 0.4, 0.3 and 0.3 into the overall score.
 */
package t3.mcp.tools.health;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.types.ObjectId;

import t3.mcp.mongo.StorageStats;

/**
 * Analyzes collection health and generates a score.
 * Determines health status based on various metrics.
 */
public class HealthAnalyzer {

    // Score keys
    public static final String INDEX_KEY = "index";
    public static final String SCHEMA_KEY = "schema";
    public static final String STORAGE_KEY = "storage";

    // Weights for overall score calculation
    public static final Map WEIGHTS = Map.of(
        INDEX_KEY, 0.4,
        SCHEMA_KEY, 0.3,
        STORAGE_KEY, 0.3
    );

    // Index thresholds
    private static final int MAX_INDEX_COUNT = 10;

    // Schema thresholds
    private static final int MODERATE_DOC_SIZE = 8 * 1024 * 1024; // 8MB
    /**
     * Evaluates to 14,680,064 bytes, exactly 14 MB (seven eighths of 16 MB); the schema check
     * treats an average size at or above it as critical.
     */
    private static final int LARGE_DOC_SIZE = (int)(16 * 1024 * 1024 * 0.875); // 14MB
    /**
     * Depth counts embedded-document levels below the top, so a top-level scalar is 0 and
     * {a:{b:1}} is 1; only depths above 8 are penalized.
     */
    private static final int MAX_NESTING_DEPTH = 8;

    // Ratio thresholds
    private static final double MODERATE_FRAGMENTATION_RATIO = 0.3;
    /**
     * Index size as a fraction of data size: from 0.5 up to below 1.0 is moderate, and 1.0 or more
     * is high.
     */
    private static final double MODERATE_INDEX_RATIO = 0.5;
    /**
     * Free storage as a fraction of data size: from 0.3 up to below 0.5 is moderate, and 0.5 or
     * more is high.
     */
    private static final double HIGH_FRAGMENTATION_RATIO = 0.5;
    private static final double INDEX_SIZE_RATIO_LIMIT = 1.0;

    // Other constants
    private static final long MIN_COUNT = 0L;

    /**
     * Lookup is by exact runtime class, so subclasses and other List or Map implementations fall
     * through to the fallbacks in typeNameOf.
     */
    private static final Map TYPE_NAMES = buildTypeNames();

    private static Map buildTypeNames() {
        Map m = new HashMap<>();
        m.put(String.class, "string");
        m.put(Integer.class, "int");
        // Integer and Long share one name, as do Double and Float, so a field holding both widths
        // is not counted as inconsistent.
        m.put(Long.class, "int");
        m.put(Double.class, "double");
        m.put(Float.class, "double");
        m.put(Boolean.class, "boolean");
        m.put(Document.class, "object");
        m.put(ArrayList.class, "array");
        m.put(Date.class, "date");
        m.put(ObjectId.class, "objectId");
        return m;
    }

    /**
     * Analyzes the collection data and returns a health result.
     */
    public HealthResult analyze(CollectionData data) {
        // One builder collects issues, notes and scores from all three scorers; they must all run
        // before build, which reads the accumulated lists.
        var report = HealthResult.builder();

        int indexScore = scoreIndexHealth(report, data);
        int schemaScore = scoreSchemaHealth(report, data.sampleDocuments(), data.stats());
        int storageScore = scoreStorageHealth(report, data.stats());

        report.addComponentScore(INDEX_KEY, indexScore);
        report.addComponentScore(SCHEMA_KEY, schemaScore);
        report.addComponentScore(STORAGE_KEY, storageScore);

        // With weights summing to 1.0, index 80, schema 100 and storage 70 give 32 + 30 + 21 = 83,
        // which build rates HEALTHY.
        return report.build(WEIGHTS);
    }

    // --- Index Health ---

    private int scoreIndexHealth(ReportBuilder report, CollectionData data) {
        List indexes = data.indexes();
        // Unknown index data yields a neutral 100 with a note, so it never lowers the overall
        // score.
        if (indexes == null || indexes.isEmpty()) {
            report.addNote("Index health: could not retrieve index list");
            return 100;
        }

        // Penalties add up without a cap (a missing _id alone costs 50, each unused or redundant
        // index 10), and the result is floored at 0.
        int penalty = 0;
        penalty += checkIdIndex(report, indexes, data.documentCount());
        penalty += checkIndexCount(report, indexes.size());
        penalty += checkUnusedIndexes(report, data.indexStats());
        penalty += checkRedundantIndexes(report, indexes);
        penalty += checkIndexRatio(report, data.stats());

        return Math.max(0, 100 - penalty);
    }

    private int checkIdIndex(ReportBuilder report, List indexes, long docCount) {
        // An empty collection skips the _id check and costs nothing.
        if (docCount == MIN_COUNT) return 0;
        // Matches by index name only, not by key pattern.
        boolean hasId = ((List<Document>) indexes).stream()
                               .anyMatch(index -> "_id_".equals(index.getString("name")));
        if (!hasId) {
            report.addIssue(HealthIssue.critical(
                "index", "MISSING_ID_INDEX",
                "Collection is missing the required _id index",
                "This is a critical error. The _id index should always exist."
            ));
            return 50;
        }
        return 0;
    }

    private int checkIndexCount(ReportBuilder report, int indexCount) {
        // Up to 10 indexes are free; 11 or more cost a flat 5 regardless of how many there are.
        if (indexCount <= MAX_INDEX_COUNT) return 0;
        report.addIssue(HealthIssue.info(
            "index", "TOO_MANY_INDEXES",
            String.format("Collection has %d indexes (recommended max: %d)", indexCount, MAX_INDEX_COUNT),
            "Review indexes for redundancy. Each index adds write overhead."
        ));
        return 5;
    }

    private int checkUnusedIndexes(ReportBuilder report, List stats) {
        // $indexStats data is optional; without it no index is judged unused.
        if (stats == null || stats.isEmpty()) {
            report.addNote("Unused index detection: $indexStats not available");
            return 0;
        }
        int penalty = 0;
        for (Document index : (List<Document>) stats) {
            penalty += checkUnusedIndex(report, index);
        }
        return penalty;
    }

    private int checkUnusedIndex(ReportBuilder report, Document index) {
        String indexName = index.getString("name");
        // _id_ is never flagged as unused, even with zero accesses.
        if ("_id_".equals(indexName)) return 0;
        Document indexAccesses = index.get("accesses", Document.class);
        // An entry without an accesses document is skipped rather than treated as unused.
        if (indexAccesses == null) return 0;
        // A missing or non-numeric ops value reads as 0, so such an index is reported as unused.
        long operationCount = getLongField(indexAccesses, "ops");
        if (operationCount > MIN_COUNT) return 0;
        report.addIssue(HealthIssue.warning(
            "index", "UNUSED_INDEX",
            String.format("Index '%s' has %d accesses since server start", indexName, operationCount),
            String.format("Consider dropping: db.collection.dropIndex('%s')", indexName)
        ));
        return 10;
    }

    private int checkRedundantIndexes(ReportBuilder report, List indexes) {
        // Indexes without a key document are left out, and each key keeps its field order, which
        // the prefix test relies on.
        List structures = buildIndexInfos(indexes);
        Set reportedPairs = new HashSet<>();
        int penalty = 0;
        // Each unordered pair is compared once, so n indexes give n(n-1)/2 comparisons, and each
        // redundant pair costs 10.
        for (int i = 0; i < structures.size(); i++) {
            for (int j = i + 1; j < structures.size(); j++) {
                penalty += checkRedundantPair(report, (IndexInfo) structures.get(i), (IndexInfo) structures.get(j), reportedPairs);
            }
        }
        return penalty;
    }

    private List buildIndexInfos(List indexes) {
        List structures = new ArrayList<>();
        for (Document index : (List<Document>) indexes) {
            Document key = index.get("key", Document.class);
            if (key != null) {
                // Only field names are kept, so sort direction and index options play no part in
                // the comparison.
                structures.add(new IndexInfo(index.getString("name"), new ArrayList<>(key.keySet())));
            }
        }
        return structures;
    }

    private int checkRedundantPair(ReportBuilder report, IndexInfo idx1, IndexInfo idx2, Set reportedPairs) {
        if ("_id_".equals(idx1.name()) || "_id_".equals(idx2.name())) return 0;
        // The pair key is built in name order so that A:B and B:A map to the same entry and a pair
        // is charged once.
        String pairKey = (idx1.name().compareTo(idx2.name()) < 0)
            ? idx1.name() + ":" + idx2.name()
            : idx2.name() + ":" + idx1.name();
        if (reportedPairs.contains(pairKey)) return 0;

        // A strict field prefix is redundant: {a} against {a,b} flags the {a} index as covered by
        // {a,b}; identical field lists are not flagged because their sizes match.
        if (isPrefixOf(idx1.fields(), idx2.fields())) {
            addRedundantIssue(report, idx1.name(), idx2.name());
            reportedPairs.add(pairKey);
            return 10;
        }
        if (isPrefixOf(idx2.fields(), idx1.fields())) {
            addRedundantIssue(report, idx2.name(), idx1.name());
            reportedPairs.add(pairKey);
            return 10;
        }
        return 0;
    }

    private void addRedundantIssue(ReportBuilder report, String redundant, String covering) {
        report.addIssue(HealthIssue.warning(
            "index", "REDUNDANT_INDEX",
            String.format("Index '%s' is redundant - covered by '%s'", redundant, covering),
            String.format("Consider dropping '%s' as '%s' covers the same queries", redundant, covering)
        ));
    }

    private boolean isPrefixOf(List prefix, List target) {
        // Requires a strictly shorter prefix, which also keeps subList within bounds.
        if (prefix.size() >= target.size()) return false;
        return target.subList(0, prefix.size()).equals(prefix);
    }

    private int checkIndexRatio(ReportBuilder report, StorageStats stats) {
        if (stats == null) return 0;
        long dataSize = stats.dataSize();
        long indexSize = stats.indexSize();
        // A zero data size would make the ratio undefined, so the check is skipped.
        if (dataSize == MIN_COUNT) return 0;

        // For example, 60 MB of indexes over 100 MB of data gives 0.6, a moderate ratio costing 5;
        // 100 MB or more of indexes would cost 15.
        double ratio = (double) indexSize / dataSize;
        if (ratio >= INDEX_SIZE_RATIO_LIMIT) {
            report.addIssue(HealthIssue.warning(
                "index", "HIGH_INDEX_RATIO",
                String.format("Index size (%.2f MB) exceeds data size (%.2f MB)",
                    bytesToMb(indexSize), bytesToMb(dataSize)),
                "Review indexes for redundancy and consider removing unused indexes"
            ));
            return 15;
        }
        if (ratio >= MODERATE_INDEX_RATIO) {
            report.addIssue(HealthIssue.info(
                "index", "MODERATE_INDEX_RATIO",
                String.format("Index size is %.0f%% of data size", ratio * 100),
                "Monitor index growth and review for potential optimization"
            ));
            return 5;
        }
        return 0;
    }

    // --- Schema Health ---

    private int scoreSchemaHealth(ReportBuilder report, List sampleDocs, StorageStats stats) {
        if (sampleDocs == null || sampleDocs.isEmpty()) {
            report.addNote("Schema health: no sample documents available");
            return 100;
        }
        SchemaSample analysis = analyzeSample(sampleDocs);
        int penalty = 0;
        penalty += checkTypeInconsistency(report, analysis.fieldTypes());
        penalty += checkNesting(report, analysis.maxDepth());
        penalty += checkDocumentSize(report, stats);
        return Math.max(0, 100 - penalty);
    }

    /**
     * Merges all sampled documents into one map from dotted field path to the set of type names
     * seen, plus the deepest nesting found in any single document.
     */
    private SchemaSample analyzeSample(List sampleDocs) {
        var fieldTypes = new HashMap();
        int maxNestingDepth = 0;
        for (Document doc : (List<Document>) sampleDocs) {
            collectFieldTypes(doc, "", fieldTypes);
            maxNestingDepth = Math.max(maxNestingDepth, maxDepth(doc));
        }
        return new SchemaSample(fieldTypes, maxNestingDepth);
    }

    private int checkTypeInconsistency(ReportBuilder report, Map fieldTypes) {
        int inconsistentCount = 0;
        for (Map.Entry entry : (Set<Map.Entry>) fieldTypes.entrySet()) {
            // A field missing from some documents is not a conflict, but a null value adds "null"
            // to its set and does make one.
            if (((Set) entry.getValue()).size() > 1) {
                inconsistentCount++;
                // Issues are capped at three, but every inconsistent field counts toward the
                // penalty: 4 fields cost 20, and 6 or more reach the cap of 30.
                if (inconsistentCount <= 3) {
                    report.addIssue(HealthIssue.warning(
                        "schema", "TYPE_INCONSISTENCY",
                        String.format("Field '%s' has inconsistent types: %s", entry.getKey(), entry.getValue()),
                        "Consider data cleanup or schema validation"
                    ));
                }
            }
        }
        return Math.min(30, inconsistentCount * 5);
    }

    private int checkNesting(ReportBuilder report, int maxNestingDepth) {
        if (maxNestingDepth <= MAX_NESTING_DEPTH) return 0;
        report.addIssue(HealthIssue.warning(
            "schema", "DEEP_NESTING",
            String.format("Documents have nesting depth of %d (recommended max: %d)", maxNestingDepth, MAX_NESTING_DEPTH),
            "Consider flattening document structure for better query performance"
        ));
        return 15;
    }

    private int checkDocumentSize(ReportBuilder report, StorageStats stats) {
        if (stats == null) return 0;
        // Uses the collection-wide average from stats, not the samples; a 14 MB average costs 30
        // here and another 5 in the storage size check.
        long avgSize = stats.avgObjSize();
        if (avgSize >= LARGE_DOC_SIZE) {
            report.addIssue(HealthIssue.critical(
                "schema", "LARGE_DOCUMENTS",
                String.format("Average document size is %.2f MB (approaching 16MB limit)", bytesToMb(avgSize)),
                "Review document structure and consider data normalization"
            ));
            return 30;
        }
        // Averages from 8 MB up to just below 14 MB cost 15.
        if (avgSize >= MODERATE_DOC_SIZE) {
            report.addIssue(HealthIssue.warning(
                "schema", "LARGE_DOCUMENTS",
                String.format("Average document size is %.2f MB", bytesToMb(avgSize)),
                "Monitor document size growth"
            ));
            return 15;
        }
        return 0;
    }

    private void collectFieldTypes(Document doc, String prefix, Map fieldTypes) {
        for (String key : doc.keySet()) {
            // Nested fields get dotted paths, such as address.city.
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            Object value = doc.get(key);
            ((Set) fieldTypes.computeIfAbsent(path, k -> new HashSet<>())).add(typeNameOf(value));
            collectValueTypes(value, path, fieldTypes);
        }
    }

    private void collectValueTypes(Object value, String path, Map fieldTypes) {
        if (value instanceof Document nested) {
            collectFieldTypes(nested, path, fieldTypes);
            return;
        }
        if (value instanceof List lst) {
            // Only the first array element is inspected, and only when it is a document; its
            // fields are recorded under path[], such as items[].sku.
            if (!lst.isEmpty() && lst.get(0) instanceof Document first) {
                collectFieldTypes(first, path + "[]", fieldTypes);
            }
        }
    }

    private String typeNameOf(Object value) {
        if (value == null) return "null";
        String name = (String) TYPE_NAMES.get(value.getClass());
        if (name != null) return name;
        if (value instanceof List) return "array";
        // Unmapped types, including Map implementations other than Document, are named by their
        // simple class name.
        return value.getClass().getSimpleName();
    }

    private int maxDepth(Document doc) {
        return maxDepthOf(doc, 0);
    }

    private int maxDepthOf(Document doc, int depth) {
        int max = depth;
        for (Object value : doc.values()) {
            max = Math.max(max, depthOf(value, depth));
        }
        return max;
    }

    private int depthOf(Object value, int depth) {
        // Each embedded document adds one level, while an array itself adds none.
        if (value instanceof Document nested) return maxDepthOf(nested, depth + 1);
        if (value instanceof List lst) return listDepth(lst, depth);
        return depth;
    }

    private int listDepth(List lst, int depth) {
        int max = depth;
        for (Object item : lst) {
            // Only documents directly in the array are descended into; arrays nested in arrays and
            // scalar items leave the depth unchanged.
            if (item instanceof Document nested) {
                max = Math.max(max, maxDepthOf(nested, depth + 1));
            }
        }
        return max;
    }

    // --- Storage Health ---

    private int scoreStorageHealth(ReportBuilder report, StorageStats stats) {
        if (stats == null) {
            report.addNote("Storage health: collStats not available");
            return 100;
        }
        // Fragmentation costs at most 25 and size at most 5, so this score never drops below 70
        // when stats are present.
        int fragPenalty = checkFragmentation(report, stats);
        int sizePenalty = checkAvgDocSize(report, stats);
        return Math.max(0, 100 - fragPenalty - sizePenalty);
    }

    private int checkFragmentation(ReportBuilder report, StorageStats stats) {
        long dataSize = stats.dataSize();
        if (dataSize == MIN_COUNT) return 0;
        long freeSize = stats.freeStorageSize();
        // For example, 40 MB free against 100 MB of data gives 0.4, moderate fragmentation costing
        // 10.
        double ratio = (double) freeSize / dataSize;
        if (ratio >= HIGH_FRAGMENTATION_RATIO) {
            report.addIssue(HealthIssue.warning(
                "storage", "HIGH_FRAGMENTATION",
                String.format("Storage fragmentation is %.0f%% (free: %.2f MB of %.2f MB)",
                    ratio * 100, bytesToMb(freeSize), bytesToMb(dataSize)),
                "Consider running compact() command to reclaim space"
            ));
            return 25;
        }
        if (ratio >= MODERATE_FRAGMENTATION_RATIO) {
            report.addIssue(HealthIssue.info(
                "storage", "MODERATE_FRAGMENTATION",
                String.format("Storage fragmentation is %.0f%%", ratio * 100),
                "Monitor fragmentation levels"
            ));
            return 10;
        }
        return 0;
    }

    private int checkAvgDocSize(ReportBuilder report, StorageStats stats) {
        long avgSize = stats.avgObjSize();
        // MODERATE_DOC_SIZE / 8 is 1 MB (1,048,576 bytes); only larger averages cost 5.
        if (avgSize <= MODERATE_DOC_SIZE / 8) return 0;
        report.addIssue(HealthIssue.info(
            "storage", "LARGE_AVG_DOC_SIZE",
            String.format("Average document size is %.2f KB", avgSize / 1024.0),
            "Large documents may impact query performance"
        ));
        return 5;
    }

    // --- Helpers ---

    private long getLongField(Document doc, String field) {
        Object value = doc.get(field);
        // Any Number type is widened to long; absent or non-numeric values give 0.
        return (value instanceof Number n) ? n.longValue() : MIN_COUNT;
    }

    private double bytesToMb(long bytes) {
        // Uses binary megabytes, so 1,048,576 bytes print as 1.00.
        return bytes / (1024.0 * 1024.0);
    }
}
