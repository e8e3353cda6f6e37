package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import t3.utils.export.CollectionImportSource;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.task.operation.OperationJob;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;
import t3.utils.export.task.reader.DocumentReader;
import t3.utils.export.task.writer.MongoWriter;
import t3.utils.logging.TelemetryReporter;

/**
 * A data masking task: units that each copy a source collection into a target collection with
 * their fields masked. It is what a saved masking task stores and what a run executes.
 */
public class MaskingJob {

    private final CopyTaskContext context;
    private final List<DataMaskingUnit> units = new ArrayList<>();
    /**
     * A new job drops any existing target collection unless this is changed.
     */
    private ExportIdPolicy idPolicy = ExportIdPolicy.DROP_EXISTING_COLLECTION;
    private File logFile;

    public MaskingJob(CopyTaskContext context) {
        this.context = context;
    }

    /**
     * A job with one unit per (database, collection) pair, copying within the connection (null
     * when nothing was selected: the job then has no connection).
     */
    public static MaskingJob create(MongoServerConnection connection, List<Pair<String, String>> collections) {
        // Source and target get the same id, so a new job copies within one connection.
        UUID id = connection == null ? null : connection.getSettings().getId();
        MaskingJob job = new MaskingJob(new CopyTaskContext(id, id));
        for (Pair<String, String> collection : collections) {
            // A named collection gives one unit. A database without a collection is listed now, so
            // collections created later are not added.
            if (collection.getSecond() != null) {
                job.addUnit(collection.getFirst(), collection.getSecond());
            } else if (collection.getFirst() != null && connection != null) {
                // A database ("Mask Database"): one unit per collection in it; a connection alone
                // gives none.
                for (String name : connection.getDatabase(collection.getFirst()).listCollectionNames()) {
                    job.addUnit(collection.getFirst(), name);
                }
            }
        }
        return job;
    }

    public CopyTaskContext getContext() {
        return context;
    }

    /** The source connection, when it is open. */
    public MongoServerConnection getConnection() {
        // Looked up on each call, so it follows connections opened or closed since.
        return MongoConnectionManager.getInstance().getConnection(context.sourceConnection);
    }

    /** The target connection, when it is open. */
    public MongoServerConnection getTargetConnection() {
        return MongoConnectionManager.getInstance().getConnection(context.targetConnection);
    }

    public List<DataMaskingUnit> getUnits() {
        return units;
    }

    public DataMaskingUnit addUnit(String database, String collection) {
        // Adding a unit does not notify listeners, unlike removeUnit.
        DataMaskingUnit unit = DataMaskingUnit.create(context, database, collection);
        units.add(unit);
        return unit;
    }

    public void removeUnit(DataMaskingUnit unit) {
        units.remove(unit);
        context.onChanged(this);
    }

    public ExportIdPolicy getIdPolicy() {
        return idPolicy;
    }

    public void setIdPolicy(ExportIdPolicy idPolicy) {
        this.idPolicy = idPolicy;
    }

    /** Appends the masking log to this file as well; null logs nowhere. */
    public void setLogFile(File logFile) {
        this.logFile = logFile;
    }

    /** The problems of the included units; empty when the job can run. */
    public List<MaskingProblem> validate() {
        List<MaskingProblem> problems = new ArrayList<>();
        MongoServerConnection source = getConnection();
        MongoServerConnection target = getTargetConnection();
        // Without both connections, no unit is checked.
        if (source == null || target == null) {
            problems.add(new MaskingProblem("Not connected", "Connect to the source and target servers first."));
            return problems;
        }
        for (DataMaskingUnit unit : units) {
            if (unit.isIncluded()) {
                // Excluded units are not checked.
                problems.addAll((List<MaskingProblem>) unit.validate(source, target));
            }
        }
        return problems;
    }

    /** Runs the included units one after another on the calling thread. */
    public List<OperationResult> run(OperationListener listener) {
        // Only included units, in list order.
        return run(units.stream().filter(DataMaskingUnit::isIncluded).toList(), listener);
    }

    /** Runs the given units one after another on the calling thread, and reports the run to the telemetry log. */
    public List<OperationResult> run(List<DataMaskingUnit> selected, OperationListener listener) {
        List<OperationResult> results = new ArrayList<>();
        List<Document> details = new ArrayList<>();
        MongoServerConnection source = getConnection();
        MongoServerConnection target = getTargetConnection();
        for (DataMaskingUnit unit : selected) {
            // A mirrored unit is logged, skipped and gets no result, so there may be fewer results
            // than units selected.
            if (unit.isMirrored()) {
                Logger.warn("Skipped the data masking unit {}: it would overwrite its source", unit.getSource().getFullName());
                continue;
            }
            // Units run in sequence. A unit that throws stops the rest, and no telemetry is sent.
            OperationResult result = createOperation(unit, source, target).run(listener);
            results.add(result);
            details.add(new Document("unitID", unit.getId().toString())
                    .append("rules", unit.getMapping() == null ? 0 : unit.getMapping().getRuleCount())
                    .append("documents", result.getTotalCount()));
        }
        // Reported once per run, even when every unit was skipped and the details are empty.
        TelemetryReporter.INSTANCE.logDataMaskingExecuted(details);
        return results;
    }

    /** The copy of one unit: its source read through the masking writer into its target. */
    OperationJob createOperation(DataMaskingUnit unit, MongoServerConnection source, MongoServerConnection target) {
        CollectionRef from = unit.getSource();
        CollectionRef to = unit.getTarget();
        DocumentReader reader = new DocumentReader(CollectionImportSource.find(
                source.getDatabase(from.getDatabase()).getCollection(from.getCollection(), Document.class),
                null, null, null, 0, 0));
        MongoWriter writer = new MongoWriter(target, to.getDatabase(), to.getCollection(), idPolicy);
        // A unit without a mapping gets an empty rule list.
        List rules = unit.getMapping() == null ? List.of() : unit.getMapping().getMasks();
        return new OperationJob(reader, MaskingWriterBuilder.create(writer, rules, null).logTo(logFile).prepare().getWriter());
    }

    public Map toMap() {
        Map map = new HashMap();
        // The UUIDs are stored as objects, not strings, and fromMap casts them back.
        map.put("sourceConnectionId", context.sourceConnection);
        map.put("targetConnectionId", context.targetConnection);
        // Stored by constant name and read back with valueOf, so renaming a constant breaks saved
        // tasks.
        map.put("idPolicy", idPolicy.name());
        List unitMaps = new ArrayList();
        for (DataMaskingUnit unit : units) {
            unitMaps.add(unit.toMap());
        }
        map.put("units", unitMaps);
        return map;
    }

    public static MaskingJob fromMap(Map map) {
        MaskingJob job = new MaskingJob(new CopyTaskContext((UUID) map.get("sourceConnectionId"),
                (UUID) map.get("targetConnectionId")));
        Object policy = map.get("idPolicy");
        // When no policy is stored, the default policy stays.
        if (policy != null) {
            job.idPolicy = ExportIdPolicy.valueOf((String) policy);
        }
        for (Object unit : (List) map.getOrDefault("units", List.of())) {
            // Units are added directly, not through addUnit, and share the job's new context.
            job.units.add(DataMaskingUnit.fromMap(job.context, (Map) unit));
        }
        return job;
    }

    public MaskingJob copy() {
        // A deep copy made by a round trip through the map, with a context of its own.
        return fromMap(toMap());
    }
}
