/*
 * Decides whether Studio 3T export units can become 3T Lens tasks and, if so, builds one
 * definition per unit plus the notes to show the user. prepare walks the units in order, and
 * describeUnit runs the format, source, file, connection, masking and incremental checks on each
 * unit in that order. The first check that fails throws ExportException, and prepare turns it into
 * a LensError, so later units are never inspected. Connection lookup goes through the injected
 * resolver, which is the only instance state.
 */
package app.lens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingMethod;
import t3.utils.export.DocsView;

/**
 * Checks Studio 3T export units before they are saved on 3T Lens.
 */
public final class ExportTaskValidator
{
    /**
     * These are user-facing reasons. A failing check throws ExportException carrying one of them
     * or a text built by formatMessage, and the message reaches the user unchanged apart from an
     * optional unit prefix.
     */
    static final String NOTHING_TO_EXPORT =
        "There is nothing to export.";
    static final String UNSUPPORTED_EXPORT =
        "This type of export can't be saved on 3T Lens. Use a JSON or CSV export.";
    static final String BSON_UNSUPPORTED =
        "BSON (mongodump) exports can't be saved on 3T Lens. Use a JSON or CSV export.";
    static final String COLLECTION_TARGET_UNSUPPORTED =
        "Exports to another collection can't be saved on 3T Lens. "
        + "Use a JSON or CSV export.";
    static final String MULTI_COLLECTION =
        "3T Lens exports one collection per task. Export a single collection"
        + " to save it on 3T Lens.";
    static final String AGGREGATION_UNSUPPORTED =
        "Aggregation results can't be saved on 3T Lens."
        + " Export a collection or a find query.";
    static final String DOCUMENTS_UNSUPPORTED =
        "Exports of selected documents, a cursor or an array can't be saved on 3T Lens."
        + " Export a collection or a find query.";
    static final String MISSING_SOURCE =
        "Choose a database and collection to export before saving the export on 3T Lens.";
    static final String CLIPBOARD_UNSUPPORTED =
        "Clipboard targets can't be saved on 3T Lens. Choose a file.";
    static final String FILE_REQUIRED =
        "3T Lens needs a file to export to. Choose a file.";
    static final String INVALID_FILE =
        "The export file is not valid. Choose another file.";
    static final String PLACEHOLDER_IN_NAME =
        "3T Lens doesn't replace placeholders such as ${date}, ${time}"
        + " or ${datetime} in the file name. Remove them to save the export on 3T Lens.";
    static final String CONNECTION_REQUIRED =
        "Choose a source connection before saving the export on 3T Lens.";
    static final String CONNECTION_UNMANAGED =
        "The source connection is not managed by Access Manager,"
        + " so 3T Lens can't use it.";
    static final String MASKING_UNSUPPORTED =
        "Data masking can't be applied by 3T Lens, so this export can't be saved there.";
    static final String INCREMENTAL_UNSUPPORTED =
        "Incremental exports can't be saved on 3T Lens, because the 3T Lens task"
        + " exports all documents on every run.";

    /**
     * This prefix is combined with the 1-based unit position. For example, if the second of three
     * units has no file, the user sees "Export unit #2: 3T Lens needs a file to export to. Choose
     * a file."
     */
    static final String EXPORT_UNIT_PREFIX = "Export unit #";

    /**
     * Maps a connection UUID to an Optional. connectionOf casts the contained value to
     * SourceConnection, so the resolver must return that type.
     */
    private final Function connectionResolver;

    public ExportTaskValidator(Function connectionResolver)
    {
        this.connectionResolver = Objects.requireNonNull(connectionResolver, "connectionResolver");
    }

    public ExportTaskValidator()
    {
        // The default lookup goes to ConnectionRegistry.findConnection; the cast only adapts it to
        // the raw Function field.
        this((Function<UUID, Optional>)ConnectionRegistry::findConnection);
    }

    /**
     * @return the reason one of the units can't be exported this way, if any
     */
    public Optional exportFile(List units)
    {
        // A null source name is passed because only the error is used here, not the definitions.
        LensResult result = prepare(units, null);
        if (result instanceof LensError error)
        {
            return Optional.of(error.message());
        }
        return Optional.empty();
    }

    public LensResult prepare(List units, String sourceName)
    {
        // A null list and an empty list both report that there is nothing to export.
        if (units == null || units.isEmpty())
        {
            return new LensError(NOTHING_TO_EXPORT);
        }
        // Definitions are kept in unit order. Notes go into a LinkedHashSet, so a note shared by
        // several units, such as the storage note, appears once, in first-seen order.
        List
        items = new ArrayList<>();
        Set
        notes = new LinkedHashSet<>();
        try
        {
            int i = 0;
            while (i < units.size())
            {
                ExportUnit unit = exportUnit(units, i);
                items.add(unit.toDefinition(sourceName));
                notes.addAll(unit.notes());
                i++;
            }
        }
        catch (ExportException e)
        {
            // Processing stops at the first failing unit, and any definitions already built are
            // dropped.
            return new LensError(e.getMessage());
        }
        return new LensSuccess(items, List.copyOf(notes));
    }

    private ExportUnit exportUnit(List units, int index) throws ExportException
    {
        try
        {
            return describeUnit((t3.utils.export.units.BaseExportUnit)units.get(index));
        }
        catch (ExportException e)
        {
            // A lone unit keeps the plain message. With several units, the 1-based position is
            // prefixed so the user knows which unit to fix.
            if (units.size() == 1)
            {
                throw e;
            }
            throw new ExportException(EXPORT_UNIT_PREFIX + (index + 1) + ": " + e.getMessage());
        }
    }

    private ExportUnit describeUnit(t3.utils.export.units.BaseExportUnit unit) throws ExportException
    {
        // The order of these checks decides which message the user sees when a unit has several
        // problems. For example, a BSON export to the clipboard reports the BSON message, because
        // formatOf runs before fileNameOf.
        FileFormatSpec format = formatOf(unit);
        t3.utils.export.source.CollectionExportSource source = sourceOf(unit);
        String fileName = fileNameOf(unit);
        SourceConnection connection = connectionOf(source);
        checkMasking(unit);
        checkIncremental(unit);
        // Only find-query sources carry options to resolve; whole-collection sources export with
        // ExportOptions.NONE.
        ExportOptions options = source instanceof t3.utils.export.source.FindQueryNode querySource
                                ? ExportOptionsFactory.resolveSource(querySource, ExportKind.EXPORT)
                                : ExportOptions.NONE;
        return new ExportUnit(format, source, connection, fileName, options);
    }

    private static FileFormatSpec formatOf(t3.utils.export.units.BaseExportUnit unit)
        throws ExportException
    {
        // The JSON wire name comes from the closest JsonFormat. A CSV spec has no wire name, so it
        // gets null.
        if (unit instanceof t3.utils.export.units.JsonExportUnit jsonUnit)
        {
            return new FileFormatSpec(
                ExportFormat.JSON,
                ExportWarnings.jsonNotes(jsonUnit),
                JsonFormat.closestTo(jsonUnit.getJsonFormat()).wireName()
            );
        }
        if (unit instanceof t3.utils.export.units.CsvExportUnit csvUnit)
        {
            return new FileFormatSpec(
                ExportFormat.CSV,
                ExportWarnings.csvNotes(csvUnit.getCsvOptions()),
                null
            );
        }
        throw new ExportException(unsupportedMessage(unit));
    }

    /**
     * Picks a specific reason for the known unsupported unit types and falls back to the generic
     * message for any other type.
     */
    private static String unsupportedMessage(t3.utils.export.units.BaseExportUnit unit)
    {
        if (unit instanceof t3.utils.export.units.BsonExportUnit)
        {
            return BSON_UNSUPPORTED;
        }
        if (unit instanceof t3.utils.export.units.ExcelExportUnit)
        {
            return formatMessage("Excel");
        }
        if (unit instanceof t3.utils.export.units.SqlExportUnit)
        {
            return formatMessage("SQL");
        }
        if (unit instanceof t3.utils.export.units.CollectionTargetExportUnit)
        {
            return COLLECTION_TARGET_UNSUPPORTED;
        }
        return UNSUPPORTED_EXPORT;
    }

    private static String formatMessage(String format)
    {
        return format + " exports can't be saved on 3T Lens. Use a JSON or CSV export.";
    }

    private static t3.utils.export.source.CollectionExportSource sourceOf(
        t3.utils.export.units.BaseExportUnit unit
    ) throws ExportException
    {
        t3.utils.export.source.ExportSourceItem source = unit.getSource();
        if (source == null)
        {
            throw new ExportException(MISSING_SOURCE);
        }
        // Only a whole collection or a find query is accepted, and both must name a database and a
        // collection.
        if (source instanceof t3.utils.export.source.CollectionRef collection)
        {
            return checkSource(collection);
        }
        if (source instanceof t3.utils.export.source.FindQueryNode query)
        {
            return checkSource(query);
        }
        throw new ExportException(typeMessage(source));
    }

    private static t3.utils.export.source.CollectionExportSource checkSource(
        t3.utils.export.source.CollectionExportSource source
    ) throws ExportException
    {
        // Null, empty and whitespace-only names all count as missing.
        if (isBlank(source.getDatabaseName()) || isBlank(source.getCollectionName()))
        {
            throw new ExportException(MISSING_SOURCE);
        }
        return source;
    }

    private static String typeMessage(
        t3.utils.export.source.ExportSourceItem source
    )
    {
        // Aggregations are tested first. Database, server and bucket sources then get the
        // one-collection-per-task message, and every other source kind gets the selected-documents
        // message.
        if (source instanceof t3.utils.export.source.AggregationQueryNode)
        {
            return AGGREGATION_UNSUPPORTED;
        }
        if (isSingleCollection(source))
        {
            return MULTI_COLLECTION;
        }
        return DOCUMENTS_UNSUPPORTED;
    }

    /**
     * Despite the name, this matches database, server and GridFS bucket sources, which are the
     * ones reported as covering several collections.
     */
    static boolean isSingleCollection(t3.utils.export.source.ExportSourceItem source)
    {
        return source instanceof t3.utils.export.source.DatabaseExportSource
               || source instanceof t3.utils.export.source.ServerExportSource
               || source instanceof t3.utils.export.source.GridFsBucketSource;
    }

    private static String fileNameOf(t3.utils.export.units.BaseExportUnit unit)
        throws ExportException
    {
        t3.utils.export.HandlerEntry target = outputTarget(unit);
        // Any target that is not a DocsView gets the clipboard message, not only an actual
        // clipboard target.
        if (target instanceof DocsView fileDocument)
        {
            // Validity is checked before the path, so an invalid target reports INVALID_FILE even
            // when it has a path.
            if (!unit.isTargetValid())
            {
                throw new ExportException(INVALID_FILE);
            }
            // Only the last path element is kept, because the folder is not used. A path with no
            // file name, such as a root, counts as no file.
            Path fileNamePart = fileDocument.getPath() == null ? null : fileDocument.getPath().getFileName();
            if (fileNamePart == null)
            {
                throw new ExportException(FILE_REQUIRED);
            }
            String fileName = fileNamePart.toString();
            checkFileName(fileName);
            return fileName;
        }
        throw new ExportException(CLIPBOARD_UNSUPPORTED);
    }

    private static t3.utils.export.HandlerEntry outputTarget(
        t3.utils.export.units.BaseExportUnit unit
    ) throws ExportException
    {
        t3.utils.export.output.OutputSettings output = unit.getOutput();
        t3.utils.export.HandlerEntry target = output == null ? null : output.getTarget();
        // Missing output settings and a missing target both mean there is no file.
        if (target == null)
        {
            throw new ExportException(FILE_REQUIRED);
        }
        return target;
    }

    private static void checkFileName(String fileName) throws ExportException
    {
        // The name is rejected if the key of any FileNamePlaceholder value occurs anywhere in it.
        boolean hasPlaceholder = Arrays.stream(t3.utils.common.placeholder.FileNamePlaceholder.values())
                                              .anyMatch(placeholder -> fileName.contains(placeholder.getKey()));
        if (hasPlaceholder)
        {
            throw new ExportException(PLACEHOLDER_IN_NAME);
        }
    }

    private SourceConnection connectionOf(
        t3.utils.export.source.CollectionExportSource source
    ) throws ExportException
    {
        UUID connectionUuid = source.getConnectionId();
        // A missing connection id and an id the resolver can't find give different messages, so
        // the user can tell an unset connection from an unmanaged one.
        if (connectionUuid == null)
        {
            throw new ExportException(CONNECTION_REQUIRED);
        }
        return (SourceConnection)((Optional<?>)connectionResolver.apply(connectionUuid))
                         .orElseThrow(() -> new ExportException(CONNECTION_UNMANAGED));
    }

    private static void checkMasking(t3.utils.export.units.BaseExportUnit unit)
        throws ExportException
    {
        // Masking that is switched on but has no mapping, or a mapping with zero rules, still
        // passes.
        if (unit.isMaskingEnabled() && hasMasking(unit.getMaskingUnit()))
        {
            throw new ExportException(MASKING_UNSUPPORTED);
        }
    }

    static boolean hasMasking(DataMaskingUnit dataMaskingUnit)
    {
        // A null masking unit or a null mapping counts as no masking.
        MaskingMethod maskingMethod = dataMaskingUnit == null ? null : dataMaskingUnit.getMapping();
        return maskingMethod != null && maskingMethod.getRuleCount() > 0;
    }

    private static void checkIncremental(t3.utils.export.units.BaseExportUnit unit)
        throws ExportException
    {
        if (unit.isIncremental())
        {
            throw new ExportException(INCREMENTAL_UNSUPPORTED);
        }
    }

    static String storageNote(String taskName, String fileName)
    {
        // A blank task name drops the prefix. For example, taskName "nightly" and fileName
        // "orders.json" give "From Studio 3T task 'nightly'. 3T Lens stores the export in its
        // storage (local or S3) as orders.json and replaces any file with that name."
        return (isBlank(taskName) ? "" : "From Studio 3T task '" + taskName + "'. ")
               + "3T Lens stores the export in its storage (local or S3) as "
               + fileName
               + " and replaces any file with that name.";
    }

    private static boolean isBlank(String text)
    {
        return text == null || text.isBlank();
    }
}
