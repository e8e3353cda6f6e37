/*
 * Holds the mutable configuration that ExportRunner reads: the sources in order, the output format
 * with its JSON, CSV, Excel and SQL options, the output target, and the target collection for
 * copies together with its _id policy and masking. The setters return this, so a spec can be built
 * in one chained expression. Options are held for every format at once, and the chosen format
 * decides which of them are read. The list of sources and the CSV and Excel option objects are
 * returned live, so callers change them in place.
 */
package t3.utils.export.run;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import t3.utils.export.ContainerTarget;
import t3.utils.export.ExportFormat;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.ExportJsonMode;
import t3.utils.export.formatoptions.CsvOptions;
import t3.utils.export.formatoptions.ExcelOptions;

/**
 * The configuration of an export: the sources, the format and its options, and where the output
 * goes (files, the clipboard, or another collection).
 */
public class ExportSpec {

    /**
     * Sources run in the order they were added, and each expands into one or more units.
     */
    private List<SourceSpec> sources = new ArrayList<>();
    /**
     * JSON by default. MONGODUMP is refused by ExportRunner.run.
     */
    private ExportFormat format = ExportFormat.JSON;
    /**
     * ExportRunner uses the clipboard only when this is set and marked as the clipboard; otherwise
     * it is used as a file or folder path.
     */
    private ContainerTarget target;

    // JSON
    private ExportJsonMode jsonMode = ExportJsonMode.JSON_MONGOEXPORT;
    /**
     * True by default, which asks for a JSON array in the output.
     */
    private boolean jsonArray = true;
    // CSV / Excel / SQL
    private CsvOptions csvOptions = new CsvOptions();
    /**
     * There is no setter, so callers change this object in place; ExportRunner fills in and then
     * clears its fields during a run when no columns were chosen.
     */
    private ExcelOptions excelOptions = new ExcelOptions();
    /**
     * Null or blank makes ExportRunner use each unit's collection name as the table name.
     */
    private String sqlTable;
    private boolean sqlCreateTable = true;
    // another collection
    private UUID targetConnectionId;
    /**
     * Null or blank keeps each unit's own database.
     */
    private String targetDatabase;
    /**
     * Null or blank, or a run with more than one unit, keeps each unit's own collection name.
     */
    private String targetCollection;
    /**
     * ABORT by default; it is passed to the copy task for documents whose _id already exists in
     * the target.
     */
    private ExportIdPolicy idPolicy = ExportIdPolicy.ABORT;
    // mongodump
    private boolean gzip;
    /**
     * Read through isArchive; ExportRunner does not read this flag.
     */
    private boolean archive;
    private boolean dumpUsersAndRoles;

    /** The masking rules of the written documents; null for none. */
    private Map masking;

    /**
     * The live list; adding to it directly has the same effect as addSource.
     */
    public List<SourceSpec> getSources() {
        return sources;
    }

    /**
     * Appends without checking for duplicates, so a source added twice is exported twice.
     */
    public ExportSpec addSource(SourceSpec source) {
        sources.add(source);
        return this;
    }

    public ExportFormat getFormat() {
        return format;
    }

    public ExportSpec setFormat(ExportFormat format) {
        this.format = format;
        return this;
    }

    public ContainerTarget getTarget() {
        return target;
    }

    public ExportSpec setTarget(ContainerTarget target) {
        this.target = target;
        return this;
    }

    public ExportJsonMode getJsonMode() {
        return jsonMode;
    }

    public ExportSpec setJsonMode(ExportJsonMode jsonMode) {
        this.jsonMode = jsonMode;
        return this;
    }

    public boolean isJsonArray() {
        return jsonArray;
    }

    public ExportSpec setJsonArray(boolean jsonArray) {
        this.jsonArray = jsonArray;
        return this;
    }

    /**
     * There is no setter; the column list of this object also serves SQL exports.
     */
    public CsvOptions getCsvOptions() {
        return csvOptions;
    }

    public ExcelOptions getExcelOptions() {
        return excelOptions;
    }

    public String getSqlTable() {
        return sqlTable;
    }

    public ExportSpec setSqlTable(String sqlTable) {
        this.sqlTable = sqlTable;
        return this;
    }

    public boolean isSqlCreateTable() {
        return sqlCreateTable;
    }

    public ExportSpec setSqlCreateTable(boolean sqlCreateTable) {
        this.sqlCreateTable = sqlCreateTable;
        return this;
    }

    public UUID getTargetConnectionId() {
        return targetConnectionId;
    }

    public String getTargetDatabase() {
        return targetDatabase;
    }

    public String getTargetCollection() {
        return targetCollection;
    }

    /** The target of a copy into another collection (blank collection: the source's name). */
    public ExportSpec setTargetCollection(UUID connectionId, String database, String collection) {
        this.targetConnectionId = connectionId;
        this.targetDatabase = database;
        this.targetCollection = collection;
        return this;
    }

    public ExportIdPolicy getIdPolicy() {
        return idPolicy;
    }

    public ExportSpec setIdPolicy(ExportIdPolicy idPolicy) {
        this.idPolicy = idPolicy;
        return this;
    }

    public boolean isGzip() {
        return gzip;
    }

    public ExportSpec setGzip(boolean gzip) {
        this.gzip = gzip;
        return this;
    }

    public boolean isArchive() {
        return archive;
    }

    public ExportSpec setArchive(boolean archive) {
        this.archive = archive;
        return this;
    }

    public boolean isDumpUsersAndRoles() {
        return dumpUsersAndRoles;
    }

    public ExportSpec setDumpUsersAndRoles(boolean dumpUsersAndRoles) {
        this.dumpUsersAndRoles = dumpUsersAndRoles;
        return this;
    }

    /**
     * The masking of the written documents (see MaskingMethod#toMap()), or null to write them as
     * they are read. Applies to documents written into a collection.
     */
    public Map getMasking() {
        // A raw Map. Non-null makes ExportRunner build a masked copy task through
        // MaskingMethod.fromMap.
        return masking;
    }

    /**
     * Set null to write documents as they are read.
     */
    public ExportSpec setMasking(Map masking) {
        this.masking = masking;
        return this;
    }
}
