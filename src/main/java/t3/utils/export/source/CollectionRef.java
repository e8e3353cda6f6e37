/*
 * Refers to one collection by connection id, database and collection name, and turns that
 * reference into queries. createSources builds an unfiltered find for an export, optionally sorted
 * on a field and resumed past the last value exported. createDataSource instead picks a find or a
 * $sample aggregate from the scan mode in QueryOptions. Both wrap the query in a CursorRowSource,
 * and fromMap rebuilds the reference from the databaseName and collectionName keys plus an id
 * passed in.
 */
package t3.utils.export.source;

import com.google.common.base.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.model2.ExecutionMode;
import t3.eldanex.gui.model2.QueryOptions;
import t3.masking.DataMaskingUtil;
import app.utils.FileNameSanitizer;
import app.utils.Feature;
import app.utils.connman.MongoServerConnection;
import app.utils.hex.JsonDocumentReader;
import t3.utils.mongo.json.parse.ProjectionParser;
import t3.utils.mongo.data.options.SourceOptions;
import t3.utils.transfer.task.source.CursorRowSource;
import t3.utils.transfer.task.source.RowSource;
import t3.utils.conversion.ConversionException;
import t3.utils.query.builder.AggregateQuery;
import t3.utils.query.builder.FindQuery;
import t3.utils.query.builder.SearchQuery;

public class CollectionRef extends CollectionExportSource
{
    public CollectionRef(UUID connectionId, String databaseName, String collectionName)
    {
        super(connectionId, databaseName, collectionName);
    }

    @Override
    public boolean isPartial()
    {
        return true;
    }

    @Override
    public String getDatabaseName()
    {
        return databaseName;
    }

    @Override
    public String getCollectionName()
    {
        return collectionName;
    }

    @Override
    public String getSummary()
    {
        return this.getDisplayPath();
    }

    @Override
    public String getTypeLabel()
    {
        return "Collection";
    }

    @Override
    public String getDescription()
    {
        return "Single collection";
    }

    @Override
    public Path getExportPath(String nameReplacement)
    {
        String sanitizedCollectionNameName = FileNameSanitizer.sanitizePath(collectionName, nameReplacement);

        // A blank sanitized name has each space replaced by nameReplacement; non-blank names skip
        // this step.
        if (StringUtils.isBlank(sanitizedCollectionNameName))
        {
            sanitizedCollectionNameName = sanitizedCollectionNameName.replaceAll(" ", nameReplacement);
        }
        // The connection name passes through sanitizeFileName and then sanitizePath below; the
        // collection name gets sanitizeFileName and becomes the last path element, e.g.
        // conn/db/coll.
        String sanitizedConnectionName = sanitizeFileName(getConnectionName(), nameReplacement);
        String sanitizedCollectionName = sanitizeFileName(sanitizedCollectionNameName, nameReplacement);

        return Paths.get(
                FileNameSanitizer.sanitizePath(sanitizedConnectionName, nameReplacement),
                FileNameSanitizer.sanitizePath(databaseName, nameReplacement),
                sanitizedCollectionName);
    }

    @Override
    public Path getRootPath(String nameReplacement)
    {
        // The root is only the sanitized connection name, one level above the database directory
        // of getExportPath.
        return Paths.get(
                FileNameSanitizer.sanitizePath(getConnectionName(), nameReplacement));
    }

    @Override
    public boolean producesSingleFile()
    {
        return true;
    }

    private FindQuery buildQuery()
    {
        return FindQuery.create(getDatabaseName(), getCollectionName());
    }

    @Override
    public List createSources(ExportOptions options) throws ConversionException
    {
        FindQuery query = FindQuery.create(getDatabaseName(), getCollectionName());

        String sortField = options.getSortField();
        SourceOptions sortSpec = options.getSourceOptions();

        // Sorting applies only when enabled and a non-empty sort field is given; otherwise the
        // find stays unsorted.
        if (options.isSortEnabled())
        {
            if (!Strings.isNullOrEmpty(sortField))
            {
                // resume after the last exported value of the sort field
                if (sortSpec != null && sortField.equals(sortSpec.getSortField()) && sortSpec.hasLastValue())
                {
                    Document gtDoc = new Document();

                    ProjectionParser parser = new ProjectionParser();
                    // The last value is spliced into JSON text and parsed, e.g. field "age" with
                    // last value 42 yields the filter { age: { $gt: 42 } }.
                    Object jq = JsonDocumentReader.readValue(parser.parse("{ $gt :" + sortSpec.getLastValue() + " }", false));

                    gtDoc.append(sortField, jq);

                    query.filter(gtDoc.toJson());
                    query.skip(0);
                    query.limit(0);

                    Logger.debug("PYLO query: " + gtDoc.toJson());
                }

                // Ascending order on the sort field is what lets a later resume use $gt on the
                // last value; it is set whether or not this run resumes.
                query.sort(new Document(sortField, 1));
            }
        }

        Logger.debug("find query: " + query.toScript());
        if (options.isNoLimit())
        {
            // Applied after the resume step, so a no-limit export gets MAX_LIMIT even when the
            // resume set the limit to 0.
            query.limit(DataMaskingUtil.MAX_LIMIT);
        }
        return Collections.singletonList(new Pair("", new CursorRowSource(options.getConnection().getConnection(), query, options.isFlagSet(), options.isLazy())));
    }

    /**
     * Compares each of the three parts with null-safe equality: two nulls match, a null against a
     * value does not, e.g. a reference with a null database matches only a null databaseName.
     */
    public boolean matches(UUID connectionId, String databaseName, String collectionName)
    {
        UUID id = getConnectionId();
        String db = getDatabaseName();
        String coll = getCollectionName();

        return ((id == null && connectionId == null) || (id != null && id.equals(connectionId)))
                && ((db == null && databaseName == null) || (db != null && db.equals(databaseName)))
                && ((coll == null && collectionName == null) || (coll != null && coll.equals(collectionName)));
    }

    @Override
    public RowSource createDataSource(MongoServerConnection connection, QueryOptions queryOptions)
    {
        if (connection == null)
        {
            // Without a connection there is nothing to read, and callers receive null instead of a
            // source.
            return null;
        }

        // The fourth argument, which createSources fills from isLazy, is true when more than 1000
        // documents are to be scanned or the mode is FULL; 1000 in FIRST mode gives false, 1001
        // gives true.
        return new CursorRowSource(connection, buildQueryFor(queryOptions), true,
                queryOptions.getNumDocsToScan() > 1000 || queryOptions.getScanMode() == ExecutionMode.FULL);
    }

    /**
     * FULL reads the whole collection with no limit; RANDOM uses a $sample stage of numDocsToScan
     * documents and sets no max time; FIRST and LAST sort on _id ascending or descending before
     * limiting; any other mode limits an unsorted find.
     */
    SearchQuery buildQueryFor(QueryOptions queryOptions)
    {
        switch (queryOptions.getScanMode())
        {
            case FULL:
            {
                return queryWithSkip(queryOptions);
            }
            case RANDOM:
            {
                AggregateQuery aq = AggregateQuery.create(getDatabaseName(), getCollectionName());

                Document arg = new Document();
                arg.append("size", queryOptions.getNumDocsToScan());

                aq.addStage("$sample", arg);
                return aq;
            }
            case FIRST:
            {
                FindQuery findQuery = queryWithSkip(queryOptions);

                findQuery.sort(new Document("_id", 1))
                        .limit(queryOptions.getNumDocsToScan());

                return findQuery;
            }
            case LAST:
            {
                FindQuery findQuery = queryWithSkip(queryOptions);

                findQuery.sort(new Document("_id", -1))
                        .limit(queryOptions.getNumDocsToScan());

                return findQuery;
            }
            default:
            {
                FindQuery findQuery = queryWithSkip(queryOptions);

                findQuery.limit(queryOptions.getNumDocsToScan());

                return findQuery;
            }
        }
    }

    /**
     * Builds an unfiltered find on this collection carrying only the max time from the options;
     * every find branch of buildQueryFor starts here.
     */
    private FindQuery queryWithSkip(QueryOptions queryOptions)
    {
        return FindQuery.create(getDatabaseName(), getCollectionName())
                .maxTime(queryOptions.getMaxTimeMS());
    }

    @Override
    public Map toMap()
    {
        Map map = super.toMap();

        map.put("type", NodeType.COLLECTION.name());

        return map;
    }

    public static CollectionRef fromMap(UUID connectionId, Map map)
    {
        String databaseName = (String) map.get("databaseName");
        String collectionName = (String) map.get("collectionName");

        // The connection id comes from the caller rather than from the map.
        return new CollectionRef(connectionId, databaseName, collectionName);
    }

    @Override
    public boolean isQueryable()
    {
        return true;
    }

    @Override
    public NodeType getNodeType()
    {
        return NodeType.COLLECTION;
    }

    @Override
    public Feature getAppFeature()
    {
        return Feature.EXPORT_ENTIRE_COLLECTION;
    }
}
