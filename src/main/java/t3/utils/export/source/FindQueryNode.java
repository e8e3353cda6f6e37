/*
 * Defines an export source for a find query on one collection. The filter, projection, sort and
 * collation are kept as JSON text, together with skip, limit and a disk-use flag, and they are
 * parsed only when buildFindQueryFor builds a FindQuery. createDataSource builds a preview query
 * whose limit depends on scan mode. createTasks builds an export query with an optional
 * incremental filter, an ascending sort and a masking limit. toMap and fromMap save and restore
 * each field as is.
 */
package t3.utils.export.source;

import com.google.common.base.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;
import org.pmw.tinylog.Logger;

import t3.masking.DataMaskingUtil;
import t3.eldanex.gui.model2.ExecutionMode;
import t3.eldanex.gui.model2.QueryOptions;
import app.utils.QueryScripts;
import app.utils.DocumentUtils;
import app.utils.FileNameSanitizer;
import app.utils.Feature;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.MongoServerConnection;
import t3.utils.conversion.ConversionException;
import t3.utils.conversion.QueryConverter;
import t3.utils.document.DocumentAttribute;
import app.utils.hex.JsonDocumentReader;
import t3.utils.mongo.data.options.SourceOptions;
import t3.utils.transfer.task.source.RowSource;
import t3.utils.transfer.task.source.CursorRowSource;
import t3.utils.mongo.json.format.SchemaFormatter;
import t3.utils.mongo.json.parse.ProjectionParser;
import t3.utils.query.builder.FindQuery;

public class FindQueryNode extends CollectionExportSource {

    private String query;
    private String projection, sort;
    private int skip, limit;
    private boolean allowDiskUse;
    /**
     * Collation as JSON text; null or blank means no collation.
     */
    private String collation;

    public FindQueryNode(UUID id, final String dbName, final String collName, final String q, final String proj, final String s, final int skip, final int limit, final boolean allowDiskUse, final String collation) {
        super(id, dbName, collName);
        this.query = q;
        this.projection = proj;
        this.sort = s;
        this.skip = skip;
        this.limit = limit;
        this.allowDiskUse = allowDiskUse;
        this.collation = collation;
    }

    @Override
    public boolean isPreviewable() {
        return true;
    }

    @Override
    public boolean isExportable() {
        return true;
    }

    @Override
    public String getScript() {
        // A null or blank collation is passed on as null; any other text goes through
        // Document.parse, which throws if the text is malformed.
        return QueryScripts.findScript(collectionName, getQuery(), getProjection(), getSort(), getSkip(), getLimit(), isAllowDiskUse(), DocumentUtils.formatCollation(getCollation() == null || getCollation().isBlank() ? null : Document.parse(getCollation())));
    }

    @Override
    public String getDocumentText() throws Exception {
        // Parses the filter and formats it as schema text; parse errors reach the caller.
        DocumentAttribute d = new ProjectionParser().parse(getQuery(), true);
        return new SchemaFormatter(false).format(d).text;
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public String getCollectionName() {
        return collectionName;
    }

    public String getQuery() {
        return query;
    }

    public String getProjection() {
        return projection;
    }

    public String getSort() {
        return sort;
    }

    public int getSkip() {
        return skip;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isAllowDiskUse() {
        return allowDiskUse;
    }

    public String getCollation() {
        return collation;
    }

    public void setQuery(String q) {
        this.query = q;
    }

    public void setProjection(String proj) {
        this.projection = proj;
    }

    public void setSort(String srt) {
        this.sort = srt;
    }

    public void setSkip(int sk) {
        this.skip = sk;
    }

    public void setLimit(int lim) {
        this.limit = lim;
    }

    public void setAllowDiskUse(boolean a) {
        this.allowDiskUse = a;
    }

    public void setCollation(String c) {
        this.collation = c;
    }

    @Override
    public String getCompactScript() {
        // Unlike the aggregation source, runs of tabs are removed with no space left in their
        // place.
        return getScript().replace("\n", "").replaceAll("(\t)+", "");
    }

    @Override
    public String getLabel() {
        return super.getLabel() + " > Find query";
    }

    @Override
    public StyledString getStyledLabel() {
        return super.getStyledLabel().append(" > Find query");
    }

    @Override
    public String getTitle() {
        return "Find Query";
    }

    @Override
    public String getDescription() {
        return "Result of the specified find query";
    }

    @Override
    public Path getExportPath(String ext) {
        final ConnectionSettings cs = getConnection();
        // A null connection gives the segment "unspecified" instead of a connection name.
        return Paths.get(FileNameSanitizer.sanitizeFileName(toFileName(cs == null ? "unspecified" : cs.getName(), ext), ext), FileNameSanitizer.sanitizeFileName(databaseName, ext), FileNameSanitizer.sanitizeFileName(toFileName(collectionName, ext), ext), "find_query");
    }

    @Override
    public Path getDatabasePath(String ext) {
        final ConnectionSettings cs = getConnection();
        // Only the connection segment, with the same "unspecified" fallback.
        return Paths.get(FileNameSanitizer.sanitizeFileName(cs == null ? "unspecified" : cs.getName(), ext));
    }

    @Override
    public boolean isTerminal() {
        return true;
    }

    private CursorRowSource createFindResult(MongoServerConnection c, boolean partial,
                                               FindQuery fq, boolean generateDetailedSchema) {
        return new CursorRowSource(c, fq, partial, generateDetailedSchema);
    }

    private FindQuery buildFindQuery() throws Exception {
        return buildFindQueryFor(query);
    }

    /**
     * Only the filter comes from the argument; projection, skip, sort, limit, disk use and
     * collation always come from this node. This lets createTasks swap in a rewritten filter and
     * keep the rest.
     */
    private FindQuery buildFindQueryFor(String q) throws Exception {
        // Every call creates a new FindQuery, so changing the returned query never changes the
        // node's fields.
        FindQuery fq = FindQuery.create(getDatabaseName(), getCollectionName());
        fq.filter(q).projection(projection);
        fq.skip(skip);
        fq.sort(sort);
        fq.limit(limit);
        fq.allowDiskUse(allowDiskUse);
        // Same rule as getScript: blank or null means no collation.
        fq.collation(collation == null || collation.isBlank() ? null : Document.parse(collation));
        return fq;
    }

    @Override
    public List createTasks(ExportOptions opt) throws Exception {
        FindQuery fq = buildFindQuery();
        String sortField = opt.getSortField();
        SourceOptions options = opt.getSourceOptions();
        // The incremental-export rewrite runs only when the flag is set and a sort field is given.
        if (opt.isFlagSet() && !Strings.isNullOrEmpty(sortField)) {
            //adjust query in case of an incremental export
            if (options != null && sortField.equals(options.getSortField()) && options
                    .hasLastValue()) {
                Document query;
                // The last value is spliced into JSON text, so it must already be a valid literal.
                Document restrict = JsonDocumentReader.toDocument(new ProjectionParser().parse("{ $gt :" + options.getLastValue() + " }", false));
                // An empty filter gives the restriction alone. Otherwise both are joined with
                // $and; e.g. filter {status:"A"}, field ts and last value 100 give
                // {$and:[{ts:{$gt:100}},{status:"A"}]}.
                if (fq.getFilter().isEmpty()) {
                    query = new Document(sortField, restrict);
                } else {
                    query = new Document("$and", Arrays.asList(new Document(sortField, restrict), fq
                            .getFilter()));
                }
                // The combined filter goes back through JSON text so that the node's projection,
                // skip, sort, limit, disk use and collation are reapplied around it.
                fq = buildFindQueryFor(query.toJson());
            }
            // This runs after any rebuild, so the node's own sort is replaced by an ascending sort
            // on the export field and is not restored by buildFindQueryFor.
            fq.sort(new Document(sortField, 1));
        }
        // Logged before the masking limit is applied, so the logged script does not show that
        // limit.
        Logger.debug("find query: " + fq.toScript());
        if (opt.isLimitSet()) {
            // A limit of 0 means unlimited, so the masking limit is used as is; otherwise the
            // smaller one wins, e.g. a limit of 50 with documentLimit 20 gives 20.
            if (fq.getLimit() == 0) {
                fq.limit(DataMaskingUtil.documentLimit);
            } else {
                fq.limit(Math.min(fq.getLimit(), DataMaskingUtil.documentLimit));
            }
        }
        return Collections.singletonList(new Pair<>("", createFindResult(opt.getConnection().getConnection(), opt.isPartialRead(), fq, opt.isFullSchema())));
    }

    @Override
    public RowSource createDataSource(MongoServerConnection connection, QueryOptions opt) {
        CursorRowSource fq = null;
        try {
            if (connection != null) {
                FindQuery findQuery = buildFindQuery();
                // A positive node limit is capped by the scan count only in QUICK mode; e.g. limit
                // 500 with scan 100 gives 100 in QUICK and 500 in FULL. With no limit, only QUICK
                // mode adds one.
                if (findQuery.getLimit() > 0) {
                    final int numLimit = opt.getScanMode() == ExecutionMode.QUICK ? Math.min(findQuery.getLimit(), opt.getNumDocsToScan()) : findQuery.getLimit();
                    findQuery.limit(numLimit);
                } else if (opt.getScanMode() == ExecutionMode.QUICK) {
                    findQuery.limit(opt.getNumDocsToScan());
                }
                fq = createFindResult(connection, true, findQuery, opt.getNumDocsToScan() > 1000 || opt
                                                                 .getScanMode() == ExecutionMode.FULL);
            }
        } catch (Exception ex) {
            // Build errors are logged and the method returns null, as it also does when the
            // connection is null.
            Logger.error(ex, "Failed to read schema");
        }
        return fq;
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        map.put("type", NodeType.FIND_QUERY.name());
        map.put("query", query);
        map.put("projection", projection);
        map.put("sort", sort);
        map.put("skip", skip);
        map.put("limit", limit);
        map.put("allowDiskUse", allowDiskUse);
        map.put("collation", collation);
        return map;
    }

    public static FindQueryNode fromMap(UUID id, Map map) {
        final String dbName = (String) map.get("databaseName");
        final String collName = (String) map.get("collectionName");
        final String q = (String) map.get("query");
        final String projection = (String) map.get("projection");
        final String sort = (String) map.get("sort");
        // skip and limit are unboxed, so a missing key throws NullPointerException. allowDiskUse
        // defaults to false when absent, and collation may be null.
        final int skip = (Integer) map.get("skip");
        final int limit = (Integer) map.get("limit");
        final boolean allowDiskUse = (Boolean) map.getOrDefault("allowDiskUse", false);
        final String collation = (String) map.get("collation");
        return new FindQueryNode(id, dbName, collName, q, projection, sort, skip, limit, allowDiskUse, collation);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        FindQueryNode that = (FindQueryNode) o;
        return skip == that.skip &&
                limit == that.limit &&
                Objects.equals(query, that.query) &&
                Objects.equals(projection, that.projection) &&
                Objects.equals(sort, that.sort);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), query, projection, sort, skip, limit);
    }

    @Override
    public boolean isValid() {
        // All three parts are parsed in one try block, so the first ConversionException stops the
        // rest. The list holds at most one entry, and the result is true only when all three
        // parse.
        List<Exception> ex = new ArrayList<>();
        try {
            QueryConverter.parseQuery(query);
            QueryConverter.parseProjection(this.projection);
            QueryConverter.parseSort(this.sort);
        } catch (ConversionException e) {
            ex.add(e);
        }
        return ex.isEmpty();
    }

    @Override
    public boolean isExecutable() {
        return true;
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public String getName() {
        return "Find query";
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.FIND_QUERY;
    }

    @Override
    public Feature getAppFeature() {
        return Feature.EXPORT_FIND_QUERY;
    }
}
