/*
 * Wraps the outcome of an already executed query as a single export source: the documents fetched
 * so far, the live cursor and the query text. Export hands both the documents and the cursor to
 * one CursorExportTask. Preview and query tasks only replay the fetched documents, capped at five
 * for preview or at the scan count in quick mode. Serialization keeps the query text and location
 * but not the documents or cursor. fromMap therefore rebuilds an empty, cursor-less source flagged
 * stale, and the context type name shows that flag.
 */
package t3.utils.export.source;

import com.google.common.base.Strings;
import com.mongodb.client.MongoCursor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.StyledString;

import t3.eldanex.gui.model2.ExecutionMode;
import t3.eldanex.gui.model2.QueryOptions;
import app.utils.FileNameSanitizer;
import app.utils.DocumentQueryResult;
import app.utils.Feature;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import t3.utils.exporting.tasks.impl.CursorExportTask;
import t3.utils.data.scan.tasks.DocumentListTask;
import t3.utils.transfer.task.source.RowSource;

/**
 * Encapsulates an export source based on a cursor of a query
 */
public class CursorExportSource extends ExportSource {

    /**
     * Written to the map by the base toMap; null and empty both count as no query.
     */
    private final String queryString;
    /**
     * The fetched documents as given; preview and query tasks take prefix views of this list
     * through subList.
     */
    private final List documents;
    private final MongoCursor cursor;

    /**
     * Creates a CursorExportSource instance
     * 
     * @param queryString  The raw query string that generates this cursor instance.
     * @param documents    Documents already retrieved. May be an empty list.
     * @param cursor       Cursor for document retrieval
     * @param connectionId Id of connection query was executed against
     * @param databaseName Name of database query was executed against
     * @param collectionName Name of collection query was executed against
     */
    public CursorExportSource(String queryString,
            List documents,
            MongoCursor cursor,
            UUID connectionId,
            String databaseName,
            String collectionName) {

        super(connectionId, databaseName, collectionName);
        this.queryString = queryString;
        this.documents = documents;
        this.cursor = cursor;
    }

    /**
     * Determines whether a query result is considered queryable
     * 
     * @param result Executed query result from query execution
     * @return Queryable status
     */
    public static boolean isQueryable(DocumentQueryResult result) {
        
        // False on null and on a result without documents (a failed execution has none).
        if (result != null && 
                !result.getDocuments().isEmpty()) {
            
            return true;
            
        }
        
        return false;
    }
    
    @Override
    public Map toMap() {
        Map map = super.toMap();

        // Adds the type tag; the documents and cursor themselves are not serialized.
        map.put("type", NodeType.CURSOR.name());

        return map;
    }

    public static CursorExportSource fromMap(Map map) {

        // Any of these keys may be missing, because the base toMap skips null values; a missing
        // connection id becomes a null UUID.
        String connectionIdS = (String) map.get("connectionId");
        String databaseName = (String) map.get("databaseName");
        String collectionName = (String) map.get("collectionName");

        String queryString = (String) map.get("queryString");

        CursorExportSource source = new CursorExportSource(queryString, new ArrayList(), null,
                connectionIdS != null ? UUID.fromString(connectionIdS) : null,
                databaseName,
                collectionName);

        // Set cursor as stale, because it is restored from a map
        source.setStale(true);

        return source;
    }

    @Override
    public boolean isSingleSource() {
        return true;
    }

    @Override
    public boolean hasQuery() {

        return !Strings.isNullOrEmpty(queryString);
    }

    @Override
    public String getSummary() {
        
        // Newlines and tab runs are dropped so the query fits on one line; a null query string
        // counts as empty.
        String query = Strings.nullToEmpty(getQueryString()).replace("\n", "").replaceAll("(\t)+", "");
        
        // For example, 'find({})\n\t\t.limit(10)' becomes 'find({}).limit(10)'; with no query text
        // and 3 fetched documents the summary is '3 document(s)'.
        return Strings.isNullOrEmpty(query) ? (documents.size() + " document(s)") : query;
    }

    @Override
    public String getLabel() {
        String displayName = super.getLabel();

        // The base label is empty only when the database and collection names are both null,
        // giving just 'Cursor'; otherwise it reads like 'Local > shop > orders > Cursor'.
        return (Strings.isNullOrEmpty(displayName) ? "" : displayName + separator) + "Cursor";
    }

    @Override
    public StyledString getStyledLabel() {
        StyledString displayName = super.getStyledLabel();
        
        // The base styled label is empty when either styled name is missing, and then only
        // 'Cursor' is shown.
        return (Strings.isNullOrEmpty(displayName.getString()) ? new StyledString("") : 
            displayName.append(separator))
                .append("Cursor");
    }

    @Override
    public String getCollectionName() {
        String collectionName = super.getCollectionName();
        
        // A null or empty name becomes 'cursor', so getExportPath always gets a non-null
        // collection component.
        return Strings.isNullOrEmpty(collectionName) ? "cursor" : collectionName;
    }
    
    @Override
    public String getTypeName() {
        return "Cursor";
    }

    @Override
    public String getDescription() {
        return "Cursor with the results of the specified query";
    }

    @Override
    public Path getExportPath(String desiredFileSeparator) {

        ConnectionSettings connection = getConnectionSettings();
        String databaseName = getDatabaseName();
        String collectionName = getCollectionName();

        // Falls back to a single relative 'cursor' path when the connection no longer resolves or
        // the database name is missing.
        if (connection == null || databaseName == null || collectionName == null) {
            return Paths.get("cursor");
        }

        // Only the connection and collection names go through replaceSeparator; all three names
        // are then sanitized for the desired separator.
        String entryPath1 = replaceSeparator(connection.getName(), desiredFileSeparator);
        String entryPath2 = replaceSeparator(collectionName, desiredFileSeparator);
        
        String firstComponent = FileNameSanitizer.
                sanitizeFileName(entryPath1, desiredFileSeparator);
        String secondComponent = FileNameSanitizer.
                sanitizeFileName(databaseName, desiredFileSeparator);
        String thirdComponent = FileNameSanitizer.
                sanitizeFileName(entryPath2, desiredFileSeparator);

        // For example, connection 'Local', database 'shop' and collection 'orders' give
        // Local/shop/orders/cursor, joined with the platform's path separator.
        return Paths.get(firstComponent, secondComponent, thirdComponent, "cursor");
    }

    @Override
    public List createExportTasks(ExportOptions exportOptions) throws Exception {
        // One task with an empty entry name, which receives both the fetched documents and the
        // cursor itself.
        return Collections.singletonList(new Pair("",
                new CursorExportTask(documents, cursor)));
    }

    @Override
    public List createPreviewTasks(ExportOptions exportOptions) throws Exception {

        // Preview shows at most the first five fetched documents: 12 fetched gives 5, 3 fetched
        // gives 3, and none gives an empty list.
        int limit = 5;
        
        return Collections.singletonList(
                new DocumentListTask(documents.subList(0, Math.min(limit, documents.size())))
                );
    }

    @Override
    public String getQueryString() {
        return queryString;
    }
    
    @Override
    public RowSource createQueryTask(MongoServerConnection connection, QueryOptions settings) {
        
        RowSource task = null;
        
        // QUICK mode caps the rows at the configured scan count, so 50 fetched with a scan count
        // of 20 gives 20; any other mode uses all fetched documents, and the task never receives
        // the cursor.
        int limit = settings.getScanMode() == ExecutionMode.QUICK ? 
                Math.min(settings.getNumDocsToScan(), documents.size()) : 
                documents.size();
        
        task = new DocumentListTask(documents.subList(0, limit));
        
        return task;
    }

    @Override
    public String getEntryName() {
        return "cursor";
    }

    /**
     * Sets the stale flag declared in ExportSource; fromMap sets it for restored sources.
     */
    public void setStale(boolean stale) {
        this.stale = stale;
    }
    
    @Override
    public boolean isCursorBased() {
        return true;
    }
    
    @Override
    public boolean isDocumentsBased() {
        return false;
    }
    
    @Override
    public String getContextTypeName() {
        // Restored sources, whose cursor is null, show ' (Stale)' here.
        return "Cursor" + (isStale() ? " (Stale)" : "");
    }
    
    @Override
    public String getTypeLabel() {
        return "Cursor";
    }

    @Override
    public NodeType getType() {
        return NodeType.CURSOR;
    }

    @Override
    public Feature getAppFeature() {
        return Feature.EXPORT_CURRENT_CURSOR;
    }
}
