/*
 * Defines an export source that runs a MongoDB aggregation pipeline on one collection, for both
 * preview and export. The pipeline, options and variables are mutable fields, and buildAggregation
 * turns them into a fresh AggregateQuery each time one is needed. createDataSource wraps that
 * query for a preview with scan-mode limits. createTasks adds incremental-export and masking-limit
 * stages before wrapping it. toMap stores the whole query as script text, and fromMap parses that
 * text back into a node.
 */
package t3.utils.export.source;

import com.google.common.base.Strings;
import com.mongodb.AggregationOptions;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.math3.util.Pair;
import org.bson.BsonValue;
import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;
import org.pmw.tinylog.Logger;

import t3.masking.DataMaskingUtil;
import t3.eldanex.gui.model2.ExecutionMode;
import t3.eldanex.gui.model2.QueryOptions;
import t3.eldanex.gui.query.parser.AggregationQueryParser;
import app.utils.connman.MongoServerConnection;
import t3.utils.conversion.ConversionException;
import t3.utils.document.DocumentAttribute;
import app.utils.hex.JsonDocumentReader;
import t3.utils.mongo.data.options.SourceOptions;
import t3.utils.transfer.task.source.RowSource;
import t3.utils.transfer.task.source.CursorRowSource;
import t3.utils.mongo.json.parse.ProjectionParser;
import t3.utils.query.builder.AggregateQuery;
import app.utils.QueryScripts;
import app.utils.FileNameSanitizer;
import app.utils.Feature;

public class AggregationQueryNode extends CollectionExportSource implements DocumentSourceFactory {

    /**
     * Raw list of stages; buildAggregation casts every element to Document, so any other element
     * type fails there with a ClassCastException.
     */
    private List pipeline;
    private AggregationOptions aggregationOptions;
    private BsonValue variables;

    public AggregationQueryNode(AggregateQuery aq) {
        this(aq.getConnection().getId(), aq.getDatabase(), aq.getCollection(), aq.getPipeline(), aq.getOptions(), aq.getVariables());
    }

    /**
     * pip must not be null, since isEmpty is called on it; the list is kept by reference, so later
     * changes by the caller show up in this node.
     */
    public AggregationQueryNode(UUID id, String dbName, String collName, List pip, AggregationOptions aggregationOptions, BsonValue variables) {
        super(id, dbName, collName);
        if (!pip.isEmpty()) {
            this.pipeline = pip;
        } else {
            // An empty pipeline becomes a single $match with an empty document, which matches
            // every document, so a node built here always has at least one stage; setPipeline does
            // not keep this rule.
            this.pipeline = new ArrayList();
            this.pipeline.add(new Document("$match", new Document()));
        }
        this.aggregationOptions = aggregationOptions;
        this.variables = variables;
    }

    public AggregationQueryNode(UUID id, String dbName, String collName, List pip, AggregationOptions aggregationOptions) {
        // Same as the full constructor, with variables set to null.
        this(id, dbName, collName, pip, aggregationOptions, null);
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
        return QueryScripts.aggregateScript(collectionName, pipeline, aggregationOptions, variables);
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public String getCollectionName() {
        return collectionName;
    }

    public List getPipeline() {
        return pipeline;
    }

    public AggregationOptions getAggregationOptions() {
        return aggregationOptions;
    }

    public BsonValue getVariables() {
        return variables;
    }

    public void setPipeline(List pip) {
        this.pipeline = pip;
    }

    public void setAggregationOptions(AggregationOptions aggregationOptions) {
        this.aggregationOptions = aggregationOptions;
    }

    public void setVariables(BsonValue variables) {
        this.variables = variables;
    }

    @Override
    public String getCompactScript() {
        // Newlines are dropped and each run of tabs becomes one space, e.g. "a\n\t\tb" becomes "a
        // b".
        return getScript().replace("\n", "").replaceAll("(\t)+", " ");
    }

    @Override
    public String getLabel() {
        return super.getLabel() + " > Aggregation query";
    }

    @Override
    public StyledString getStyledLabel() {
        return super.getStyledLabel().append(" > Aggregation query");
    }

    @Override
    public String getTitle() {
        return "Aggregation Query";
    }

    @Override
    public String getDescription() {
        return "Result of the specified aggregation query";
    }

    @Override
    public Path getExportPath(String ext) {
        // The path is connection / database / collection / "aggregation_query", with each name
        // segment sanitized for the given extension.
        return Paths.get(FileNameSanitizer.sanitizeFileName(toFileName(getConnectionName(), ext), ext), FileNameSanitizer.sanitizeFileName(databaseName, ext), FileNameSanitizer.sanitizeFileName(toFileName(collectionName, ext), ext), "aggregation_query");
    }

    @Override
    public boolean isTerminal() {
        return true;
    }

    /**
     * Every key of a stage document becomes its own stage, in key order. A string value is parsed
     * into a document. A non-string value makes getString throw, and that, like a parse failure,
     * falls back to adding the raw value unchanged.
     */
    private AggregateQuery buildAggregation() {
        AggregateQuery aq = AggregateQuery.create(getDatabaseName(), getCollectionName());
        for (Object o : pipeline) {
            Document item = (Document) o;
            for (String k : item.keySet()) {
                ProjectionParser pa = new ProjectionParser();
                try {
                    DocumentAttribute doc = pa.parse(item.getString(k), false);
                    aq.addStage(k, JsonDocumentReader.toDocument(doc));
                } catch (Exception ex) {
                    aq.addStage(k, item.get(k));
                }
            }
        }
        // Options and variables are copied onto the query after all stages are added.
        aq.setOptions(aggregationOptions);
        aq.setVariables(variables);
        return aq;
    }

    private CursorRowSource createResultSet(MongoServerConnection c, boolean partial,
                                              AggregateQuery aq,
                                              boolean generateDetailedSchema) {
        return new CursorRowSource(c, aq, partial, generateDetailedSchema);
    }

    @Override
    public RowSource createDataSource(MongoServerConnection c, QueryOptions opt) {
        // Stays null when no connection is given, so callers must handle a null source.
        CursorRowSource ar = null;
        if (c != null) {
            // A detailed schema is built when more than 1000 documents are scanned or the mode is
            // FULL; e.g. 500 documents in QUICK mode gives false.
            ar = createResultSet(c, true, buildAggregation(), opt.getNumDocsToScan() > 1000 || opt
                    .getScanMode() == ExecutionMode.FULL);
            // In QUICK mode the query held by the row source is limited to the scan count after
            // the source is created.
            if (opt.getScanMode() == ExecutionMode.QUICK) {
                ((AggregateQuery) ar.query).limit(opt.getNumDocsToScan());
            }
        }
        return ar;
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        map.put("type", NodeType.AGGREGATION_QUERY.name());
        // The pipeline is saved as script text, not as a list; fromMap must parse that text to
        // restore it.
        map.put("aggregationQuery", getScript());
        return map;
    }

    /**
     * Reads databaseName, collectionName and aggregationQuery; the connection id comes from the
     * argument. Any parse failure is rethrown as IllegalArgumentException with the cause attached.
     */
    public static AggregationQueryNode fromMap(UUID id, Map map) {
        final String dbName = (String) map.get("databaseName");
        final String collName = (String) map.get("collectionName");
        AggregateQuery aq = null;
        try {
            aq = new AggregationQueryParser((String) map.get("aggregationQuery")).parse(false);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Cannot parse stored aggregation query", ex);
        }
        return new AggregationQueryNode(id, dbName, collName, aq.getPipeline(), aq.getOptions(), aq.getVariables());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AggregationQueryNode that = (AggregationQueryNode) o;
        return Objects.equals(pipeline, that.pipeline) &&
                Objects.equals(aggregationOptions, that.aggregationOptions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), pipeline, aggregationOptions);
    }

    @Override
    public List createTasks(ExportOptions opt) throws ConversionException {
        // Each call builds a new query, so the stages added below never change the node's own
        // pipeline.
        AggregateQuery aq = buildAggregation();
        final String sortField = opt.getSortField();
        SourceOptions options = opt.getSourceOptions();
        // For an incremental export, a $sort stage ascending on the sort field is appended after
        // the user's stages.
        if (opt.isFlagSet() && !Strings.isNullOrEmpty(sortField)) {
            aq.addStage("$sort", new Document(sortField, 1));
            // The $gt filter is added only when the saved source options name the same sort field
            // and record a last value. Its $match stage comes after the $sort stage.
            if (options != null && sortField.equals(options.getSortField()) && options
                    .hasLastValue()) {
                // The last value is spliced into JSON text as is, so it must already be a valid
                // literal; e.g. 42 gives "{ $gt :42 }".
                Document idRestrict = JsonDocumentReader
                        .toDocument(new ProjectionParser()
                                   .parse("{ $gt :" + options.getLastValue() + " }", false));
                aq.addStage("$match", new Document(sortField, idRestrict));
            }
        }
        if (opt.isLimitSet()) {
            // The masking document limit is appended last, so it caps the output of every earlier
            // stage.
            aq.addStage("$limit", DataMaskingUtil.documentLimit);
        }
        Logger.debug("aggregate query: " + aq.toScript());
        // Export always yields one task with an empty name.
        return Collections.singletonList(new Pair<>("", createResultSet(opt.getConnection().getConnection(), opt.isPartialRead(), aq, opt.isFullSchema())));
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
        return "Aggregation query";
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.AGGREGATION_QUERY;
    }

    @Override
    public Feature getAppFeature() {
        return Feature.EXPORT_AGGREGATION_QUERY;
    }
}
