package t3.utils.export.source;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.StyledString;

import app.utils.Feature;
import app.utils.DocumentMessages;
import app.utils.PlatformUtils;
import app.utils.connman.MongoServerConnection;
import t3.eldanex.gui.model2.QueryOptions;
import t3.utils.export.DisplayItem;
import t3.utils.transfer.task.source.RowSource;

/**
 * Export source shown as a display item. Concrete sources that extend SerializableExportSource are
 * rebuilt from their maps by SerializableExportSource.fromMap.
 */
public interface ExportSourceItem extends DisplayItem, DocsView, DocumentSourceFactory {
    /**
     * By default a source is supported exactly when it is exportable, which is true unless
     * isExportable is overridden.
     */
    default boolean isSupported() { return isExportable(); }

    default boolean isPartial() { return false; }
    default boolean isCompressed() { return false; }
    default String getDescription() { return null; }
    default String getPreview() throws Exception { return null; }

    /*
     * Several members come under two names, an older and a newer one, and a source implements one
     * of them: each name of such a pair falls back on the other.
     */
    default String getLabel() { return getDisplayPath(); }
    /**
     * A source that overrides neither name of a pair makes each call the other until a
     * StackOverflowError. The same holds for every pair below: title and summary, the styled label
     * and path, resolvePath and getExportPath, and node type and type.
     */
    default String getDisplayPath() { return getLabel(); }
    default String getTitle() { return getSummary(); }
    default String getSummary() { return getTitle(); }
    default StyledString getStyledLabel() { return getStyledPath(); }
    default StyledString getStyledPath() { return getStyledLabel(); }
    UUID getConnectionId();
    String getDatabaseName();
    String getCollectionName();
    /**
     * Unless a source overrides one of them, getMimeType, getSchemaName, getTypeName and
     * getTypeLabel all return getContextTypeName's text.
     */
    default String getMimeType() { return getTypeName(); }
    default String getSchemaName() { return getTypeLabel(); }
    default String getTypeName() { return getTypeLabel(); }
    default String getTypeLabel() { return getContextTypeName(); }
    /** The number of items, as a source that lists several shows it; null when not counted. */
    default String getCountLabel() { return null; }

    /**
     * resolveOutputPath, getRootPath, getExportFolderPath and getDatabasePath all go through this
     * pair, so one name of it must be overridden.
     */
    default Path resolvePath(String string) { return getExportPath(string); }
    default Path getExportPath(String string) { return resolvePath(string); }
    default Path resolveOutputPath(String string) { return resolvePath(string); }
    /**
     * This is not a cycle, because producesSingleFile has a body of its own; by default a source
     * writes more than one file.
     */
    default boolean isSingleFile() { return producesSingleFile(); }
    default boolean producesSingleFile() { return false; }

    Map toMap();

    default String getTableKey() { return "table_name"; }

    default boolean isExportable() { return true; }

    boolean isLoaded();

    boolean isRemote();

    default List getValues(ExportOptions targetPath) throws Exception {
        // fetchPairs must return Pair elements. Each pair keeps only its value, in order, and the
        // key is dropped. Any other element type fails with ClassCastException.
        return (List) ((List<Pair>) fetchPairs(targetPath)).stream().map(Pair::getValue).collect(Collectors.toList());
    }

    /** The (entry path, row source) pairs the export writes. */
    default List fetchPairs(ExportOptions targetPath) throws Exception { return createExportTasks(targetPath); }
    /**
     * The chain ends in createSources, whose empty list makes getValues and fetchPairs empty for a
     * source that overrides none of these.
     */
    default List createExportTasks(ExportOptions options) throws Exception { return createTasks(options); }
    default List createTasks(ExportOptions options) throws Exception { return createSources(options); }
    default List createSources(ExportOptions options) throws Exception { return List.of(); }

    /** No documents can be read when there is no connection. */
    @Override
    default RowSource createDataSource(MongoServerConnection connection, QueryOptions queryOptions) { return null; }
    /**
     * This stays null unless createDataSource is overridden.
     */
    default RowSource createQueryTask(MongoServerConnection connection, QueryOptions queryOptions) { return createDataSource(connection, queryOptions); }
    /**
     * A preview writes the same pairs as the export itself unless overridden.
     */
    default List createPreviewTasks(ExportOptions options) throws Exception { return createExportTasks(options); }

    /*
     * As an item of the tree the source was picked from: its name, its query script, and what can
     * be done with it there.
     */
    default String getName() { return getCollectionName(); }
    default String getScript() { return null; }
    default String getCompactScript() { return getScript(); }
    default String getDocumentText() throws Exception { return null; }
    default String getTreeLabel() { return getLabel(); }
    /**
     * A null map gives "null", and two sources with equal maps get the same id.
     */
    default String getUniqueId() { return String.valueOf(toMap()); }
    default boolean isTerminal() { return false; }
    default boolean isQueryable() { return false; }
    default boolean isPreviewable() { return false; }
    default boolean isExpandable() { return false; }
    default boolean isExecutable() { return false; }
    default boolean isFolder() { return false; }
    default boolean hasQuery() { return false; }
    default boolean isValid() { return true; }

    /*
     * Where the output goes, below the export's folder: the connection's, the database's, or the
     * file base name.
     */
    default String getFileBaseName() { return getCollectionName(); }
    /**
     * Path.getParent returns null when the resolved path has a single element, so this and
     * getDatabasePath can be null.
     */
    default Path getRootPath(String nameReplacement) { return resolvePath(nameReplacement).getParent(); }
    default Path getExportFolderPath(String nameReplacement) { return resolvePath(nameReplacement); }
    default Path getDatabasePath(String nameReplacement) { return resolvePath(nameReplacement).getParent(); }
    default String getConnectionName2() { return getRootName(); }
    default String getDatabaseName2() { return getDatabaseName(); }
    default String getBucketName() { return getCollectionName(); }

    /*
     * Label parts shared by the sources: the connection, database, collection and bucket names as
     * the labels show them.
     */
    default StyledString getStyledDatabaseName() {
        // This is null when the source names no database, so callers must allow for a missing
        // part.
        return getDatabaseName() == null ? null : new StyledString(getDatabaseName());
    }

    default StyledString getStyledCollectionName() {
        return getCollectionName() == null ? null : new StyledString(getCollectionName());
    }

    default String getDatabaseLabel() { return getDatabaseName(); }
    default String getBucketLabel() { return getBucketName(); }
    default String getConnectionFolderName() { return getRootName(); }

    /**
     * "unspecified" is the same fallback that getRootName uses for an unknown connection.
     */
    default String buildTreeLabel(app.utils.connman.ConnectionSettings settings) {
        return settings == null ? "unspecified" : settings.getName();
    }

    /** The connection's name and server, or null when it is not known. */
    default String describeConnection(app.utils.connman.ConnectionSettings settings) {
        return settings == null ? null : app.utils.connman.ConnectionUtils.describeShort(settings);
    }

    /** The connection's name, server and sign-in, or null when it is not known. */
    default String describeConnectionDetails(app.utils.connman.ConnectionSettings settings) {
        return settings == null ? null : app.utils.connman.ConnectionUtils.describeFull(settings);
    }

    /** A name as one path element: its slashes and backslashes replaced. */
    default String replaceSeparator(String name, String replacement) {
        // E.g. "a/b\c" with "_" gives "a_b_c". A null name stays null.
        return name == null ? null : name.replace("/", replacement).replace("\\", replacement);
    }

    default String toFileName(String name, String replacement) {
        return replaceSeparator(name, replacement);
    }

    @Override
    default String getDisplayName() {
        // This needs getTitle or getSummary to be overridden, or the call never returns.
        return getTitle();
    }

    default NodeType getNodeType() { return getType(); }
    default NodeType getType() { return getNodeType(); }

    /** The kind of source, as the export reports name it. */
    default String getSourceType() { return getNodeType().name(); }

    /** Whether the source names a connection (a script job unit without one has no source yet). */
    default boolean isDefined() {
        return getConnectionId() != null;
    }

    /** The name of the source's connection, the root of its "root > parent > child" label. */
    default String getRootName() {
        // The connection manager is asked on every call. An id the manager no longer knows also
        // gives "unspecified".
        var settings = getConnectionId() == null ? null : app.utils.connman.MongoConnectionManager.getInstance().findConnection(getConnectionId());
        return settings == null ? "unspecified" : settings.getName();
    }

    default String getParentLabel() {
        return getDatabaseName();
    }

    default String getChildLabel() {
        return getCollectionName();
    }

    default String getParentDetail() {
        return null;
    }

    default String getChildDetail() {
        return null;
    }

    default Feature getAppFeature() {
        return null;
    }

    /**
     * Returns fileName unchanged unless both arguments are non-null and the platform is Windows.
     * Only then are trailing spaces and dots replaced with replaceWith. A null fileName comes back
     * as null.
     */
    default String sanitizeFileName(String fileName, String replaceWith) {
        if (fileName != null && (replaceWith != null && PlatformUtils.isWindows())) {
            // On Windows, trailing dots and spaces are replaced
            if(fileName.endsWith(".") || fileName.endsWith(" ")) {
                fileName = DocumentMessages.replaceTrailingChars(fileName, replaceWith, Arrays.asList(' ', '.'));
            }
            return fileName;
        }

        return fileName;
    }

}
