package t3.utils.export.run;

import java.util.Map;
import java.util.UUID;

import t3.utils.export.ExportIdPolicy;
import t3.utils.export.formatoptions.CsvOptions;

/**
 * The configuration of an import: what is read (a file, a mongodump folder or archive, a SQL
 * query, another collection) and the collection it goes into.
 */
public class ImportSpec {

    public enum Kind {
        JSON, CSV, SQL, COLLECTION, BSON_FOLDER, BSON_ARCHIVE
    }

    /**
     * Only JSON, CSV, SQL and COLLECTION are run by ImportRunner. The two BSON kinds go to
     * MongorestoreImport.
     */
    private Kind kind = Kind.JSON;
    /** The file, or the dump folder or archive. */
    private String sourcePath;
    /**
     * No setter. Callers change the object the getter returns.
     */
    private CsvOptions csvOptions = new CsvOptions();
    // SQL
    private UUID sqlConnectionId;
    private String sqlQuery;
    // another collection
    private SourceSpec sourceCollection;
    // target
    private UUID targetConnectionId;
    private String targetDatabase;
    private String targetCollection;
    /**
     * ABORT unless set otherwise.
     */
    private ExportIdPolicy idPolicy = ExportIdPolicy.ABORT;
    // mongorestore
    private boolean drop;
    private boolean gzip;
    /** Only this namespace pattern of the dump, e.g. "shop.*"; blank for all. */
    private String nsInclude;
    /** The masking rules of the written documents; null for none. */
    private Map masking;
    /** Restore renames, from the dump's namespace to the new one ("shop.*" to "sales.*"), in the order they apply. */
    private Map<String, String> renames;

    public Kind getKind() {
        return kind;
    }

    public ImportSpec setKind(Kind kind) {
        this.kind = kind;
        return this;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public ImportSpec setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
        return this;
    }

    public CsvOptions getCsvOptions() {
        return csvOptions;
    }

    public UUID getSqlConnectionId() {
        return sqlConnectionId;
    }

    public String getSqlQuery() {
        return sqlQuery;
    }

    /**
     * The connection and query are set together.
     */
    public ImportSpec setSql(UUID sqlConnectionId, String query) {
        this.sqlConnectionId = sqlConnectionId;
        this.sqlQuery = query;
        return this;
    }

    public SourceSpec getSourceCollection() {
        return sourceCollection;
    }

    public ImportSpec setSourceCollection(SourceSpec sourceCollection) {
        this.sourceCollection = sourceCollection;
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

    public ImportSpec setTarget(UUID connectionId, String database, String collection) {
        this.targetConnectionId = connectionId;
        this.targetDatabase = database;
        this.targetCollection = collection;
        return this;
    }

    public ExportIdPolicy getIdPolicy() {
        return idPolicy;
    }

    public ImportSpec setIdPolicy(ExportIdPolicy idPolicy) {
        this.idPolicy = idPolicy;
        return this;
    }

    public boolean isDrop() {
        return drop;
    }

    public ImportSpec setDrop(boolean drop) {
        this.drop = drop;
        return this;
    }

    public boolean isGzip() {
        return gzip;
    }

    public ImportSpec setGzip(boolean gzip) {
        this.gzip = gzip;
        return this;
    }

    public String getNsInclude() {
        return nsInclude;
    }

    public ImportSpec setNsInclude(String nsInclude) {
        this.nsInclude = nsInclude;
        return this;
    }

    /**
     * Never null: when no renames are set, this returns an empty immutable map.
     */
    public Map<String, String> getRenames() {
        return renames == null ? Map.of() : renames;
    }

    public ImportSpec setRenames(Map<String, String> renames) {
        // The LinkedHashMap copy keeps the caller's iteration order, which becomes the order of
        // the rename options. Later changes to the caller's map do not reach it. A null or empty
        // map is stored as null.
        this.renames = renames == null || renames.isEmpty() ? null : new java.util.LinkedHashMap<>(renames);
        return this;
    }

    /**
     * True for exactly the kinds that ImportRunner.source refuses.
     */
    public boolean isBson() {
        return kind == Kind.BSON_FOLDER || kind == Kind.BSON_ARCHIVE;
    }

    /**
     * The masking of the written documents (see MaskingMethod#toMap()), or null to write them as
     * they are read. Applies to documents written into a collection.
     */
    public Map getMasking() {
        return masking;
    }

    public ImportSpec setMasking(Map masking) {
        this.masking = masking;
        return this;
    }
}
