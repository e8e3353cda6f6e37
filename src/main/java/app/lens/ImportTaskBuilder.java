/*
 * Turns a list of JSON, CSV or BSON archive import sources into 3T Lens tasks, or into the message
 * of the first rule the sources break. buildImportResult converts each source through
 * toPendingImport, which checks in turn the source file, the target, the absence of data masking,
 * a managed connection and the database and collection names. Any failed check throws
 * CompareRuleException, which ends the whole batch with a LensError. Warnings from all sources are
 * merged in first-seen order without duplicates. getErrorMessage runs the same path, so validation
 * and building can't disagree, and connection ids are resolved through an injected function that
 * defaults to ConnectionRegistry.
 */
package app.lens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import app.mongo.tools.OptionName;
import t3.utils.export.ImportSource;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.FileImportInput;
import t3.utils.export.formatoptions.ArchiveOptions;
import t3.utils.export.model.ExportSource;
import t3.utils.export.model.JsonExportSource;
import t3.utils.export.model.CsvExportSource;
import t3.utils.export.model.BsonArchiveSource;
import t3.utils.export.model.ExportTarget;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingMethod;

public final class ImportTaskBuilder {

    /**
     * Each message is passed to a CompareRuleException, and buildImportResult returns that
     * exception's getMessage in a LensError.
     */
    static final String clipboardSourceError =
            "Clipboard sources can't be saved on 3T Lens. Choose a file.";
    static final String missingFileError =
            "3T Lens needs a file to import from. Choose a file.";
    static final String missingTargetConnectionError =
            "Choose a target connection before saving the import on 3T Lens.";
    static final String unmanagedConnectionError =
            "The target connection is not managed by Access Manager, so 3T Lens can't use it.";
    static final String maskingError =
            "Data masking can't be applied by 3T Lens, so this import can't be saved there.";
    static final String unsupportedImportError =
            "This type of import can't be saved on 3T Lens.";
    static final String missingTargetDatabaseError =
            "Choose a target database before saving the import on 3T Lens.";
    static final String nothingToImportError =
            "There is nothing to import.";
    static final String singleCollectionError =
            "Select a single collection to save this archive import on 3T Lens.";

    /**
     * Flag of the collection option, compared with each archive option key to count how many
     * collections the archive names.
     */
    private static final String collectionFlag = OptionName.COLLECTION.getFlag();

    /**
     * Maps a target connection id to its connection; an empty Optional makes resolveConnection
     * reject the target as unmanaged.
     */
    private final Function<UUID, Optional<SourceConnection>> connectionResolver;

    /**
     * A null resolver fails at once with a NullPointerException rather than on the first import.
     */
    public ImportTaskBuilder(Function<UUID, Optional<SourceConnection>> connectionResolver) {
        this.connectionResolver = Objects.requireNonNull(connectionResolver, "connectionResolver");
    }

    public ImportTaskBuilder() {
        this(ConnectionRegistry::findConnection);
    }

    /**
     * Builds the full result with a null task name and keeps only the error; the Optional is empty
     * whenever buildImportResult would return tasks.
     */
    public Optional<String> getErrorMessage(List<ExportSource> sources) {
        var result = buildImportResult(sources, null);
        return result instanceof LensError error ? Optional.of(error.message()) : Optional.empty();
    }

    /**
     * A null or empty list yields nothingToImportError; otherwise the first failing source ends
     * the loop and tasks already built for earlier sources are dropped.
     */
    public LensResult buildImportResult(List<ExportSource> sources, String taskName) {
        if (sources == null || sources.isEmpty()) {
            return new LensError(nothingToImportError);
        }
        List<Task> tasks = new ArrayList<>();
        // LinkedHashSet keeps first-seen order and drops repeats, so two CSV sources with the same
        // warning report it once.
        Set<String> warnings = new LinkedHashSet<>();
        try {
            for (ExportSource source : sources) {
                PendingImport pending = toPendingImport(source);
                tasks.add(pending.toTask(taskName));
                warnings.addAll(pending.getWarnings());
            }
        } catch (CompareRuleException e) {
            return new LensError(e.getMessage());
        }
        // The warnings are copied into an unmodifiable list so later changes to the set can't leak
        // into the result.
        return new LensSuccess(tasks, List.copyOf(warnings));
    }

    /**
     * Chooses the builder by source type; any other type is rejected as unsupported. For archives
     * the path is resolved before the archive options are checked, so a missing or clipboard file
     * is reported ahead of unsupportedImportError.
     */
    private PendingImport toPendingImport(ExportSource source) throws CompareRuleException {
        if (source instanceof JsonExportSource jsonSource) {
            return buildImport(jsonSource, DataFormat.JSON, jsonSource.getInput(),
                    ImportOptionWarnings.fileFormatWarnings());
        }
        if (source instanceof CsvExportSource csvSource) {
            // CSV warnings depend on the CSV options, while JSON sources get the fixed file-format
            // warnings.
            List<String> csvWarnings = ImportOptionWarnings.csvWarnings(csvSource.getCsvOptions());
            return buildImport(csvSource, DataFormat.CSV, csvSource.getInput(), csvWarnings);
        }
        if (source instanceof BsonArchiveSource archiveSource) {
            resolveSourcePath(archiveSource.getInput());
            return buildArchiveImport(archiveSource, archiveOptionsOf(archiveSource));
        }
        throw new CompareRuleException(unsupportedImportError);
    }

    /**
     * The check order decides which error is shown: file first, then target and masking, then
     * connection, then database. A blank target collection falls back to the file's base name,
     * e.g. /data/orders.json imports into "orders".
     */
    private PendingImport buildImport(
            ExportSource source,
            DataFormat format,
            ImportSource containerTarget,
            List<String> formatWarnings) throws CompareRuleException {
        Path path = resolveSourcePath(containerTarget);
        ExportTarget target = requireTargetConnection(source);
        SourceConnection connection = resolveConnection(target);
        String database = requireNonBlank(target.getDatabase(), missingTargetDatabaseError);
        String collection = isBlank(target.getCollection()) ? fileBaseName(path) : target.getCollection();

        // The id policy drives both the duplicate-key warning and whether the collection is
        // dropped; duplicate-key warnings come before the format warnings.
        ExportIdPolicy policy = target.getIdPolicy();
        List<String> warnings = new ArrayList<>(ImportOptionWarnings.duplicateKeyWarning(policy));
        warnings.addAll(formatWarnings);
        return new PendingImport(
                format,
                path,
                database,
                collection,
                connection,
                ImportOptionWarnings.isDropExisting(policy),
                warnings);
    }

    /**
     * The collection is checked before the database, so an archive naming two collections reports
     * singleCollectionError even when the database is also missing. The drop setting and warnings
     * come from the archive's command-line options.
     */
    private PendingImport buildArchiveImport(
            BsonArchiveSource source, ArchiveOptions options) throws CompareRuleException {
        Path path = resolveSourcePath(source.getInput());
        SourceConnection connection = resolveConnection(requireTargetConnection(source));
        String collection = requireNonBlank(getCollectionName(options), singleCollectionError);
        String database = requireNonBlank(options.getDatabase(), missingTargetDatabaseError);
        return new PendingImport(
                DataFormat.BSON,
                path,
                database,
                collection,
                connection,
                ImportOptionWarnings.hasDropFlag(options),
                ImportOptionWarnings.commandLineWarnings(options));
    }

    // The archive import names a collection only when exactly one collection option is set.
    private static String getCollectionName(ArchiveOptions options) {
        // Counts the options whose key is the collection flag, e.g. two collection options give 2
        // and zero give 0, both returning null and failing requireNonBlank with
        // singleCollectionError.
        long collectionCount = options.options().stream()
                .filter(option -> collectionFlag.equals(option.getKey()))
                .count();
        return collectionCount == 1 ? options.getCollection() : null;
    }

    /**
     * Null options, or options not in archive mode, are rejected as unsupported.
     */
    private static ArchiveOptions archiveOptionsOf(BsonArchiveSource source)
            throws CompareRuleException {
        ArchiveOptions options = source.getArchiveOptions();
        if (options == null || !options.isArchive()) {
            throw new CompareRuleException(unsupportedImportError);
        }
        return options;
    }

    /**
     * A null input or a null path gives missingFileError, and any input that isn't a
     * FileImportInput gives clipboardSourceError. A relative path is resolved against the current
     * working directory.
     */
    private static Path resolveSourcePath(ImportSource containerTarget)
            throws CompareRuleException {
        if (containerTarget == null) {
            throw new CompareRuleException(missingFileError);
        }
        if (!(containerTarget instanceof FileImportInput fileTarget)) {
            throw new CompareRuleException(clipboardSourceError);
        }

        Path path = fileTarget.getPath();
        if (path == null) {
            throw new CompareRuleException(missingFileError);
        }
        return path.toAbsolutePath();
    }

    /**
     * Rejects a null target or one that carries masking rules; the connection id itself is checked
     * later by resolveConnection.
     */
    private static ExportTarget requireTargetConnection(ExportSource source)
            throws CompareRuleException {
        ExportTarget target = source.getTarget();
        if (target == null) {
            throw new CompareRuleException(missingTargetConnectionError);
        }
        if (hasDataMasking(target)) {
            throw new CompareRuleException(maskingError);
        }
        return target;
    }

    /**
     * Masking counts only when a mapping exists with at least one rule; a null unit, a null
     * mapping or zero rules all give false.
     */
    private static boolean hasDataMasking(ExportTarget target) {
        DataMaskingUnit maskingUnit = target.getDataMaskingUnit();
        MaskingMethod mapping = maskingUnit == null ? null : maskingUnit.getMapping();
        return mapping != null && mapping.getRuleCount() > 0;
    }

    /**
     * A null id gives the same message as a missing target, and an id the resolver doesn't know
     * gives unmanagedConnectionError.
     */
    private SourceConnection resolveConnection(ExportTarget target) throws CompareRuleException {
        UUID connectionId = target.getConnectionId();
        if (connectionId == null) {
            throw new CompareRuleException(missingTargetConnectionError);
        }
        return connectionResolver.apply(connectionId).orElseThrow(
                () -> new CompareRuleException(unmanagedConnectionError));
    }

    /**
     * Null, empty and whitespace-only values all fail with the given message; any other value is
     * returned unchanged.
     */
    private static String requireNonBlank(String value, String errorMessage)
            throws CompareRuleException {
        if (isBlank(value)) {
            throw new CompareRuleException(errorMessage);
        }
        return value;
    }

    /**
     * With taskName "Nightly" and path /data/a.json this gives "From Studio 3T task 'Nightly'.
     * Source file: /data/a.json. The task runs only if…"; a blank name drops the first sentence.
     */
    static String describeTask(String taskName, Path path) {
        String scope = isBlank(taskName) ? "" : "From Studio 3T task '" + taskName + "'. ";
        return scope + "Source file: " + path + ". The task runs only if the 3T Lens server can read this path.";
    }

    /**
     * A path with no file-name element, such as a root, gives an empty string.
     */
    static String fileNameOf(Path path) {
        return path.getFileName() == null ? "" : path.getFileName().toString();
    }

    /**
     * Cuts at the last dot only when it isn't the first character: "archive.tar.gz" gives
     * "archive.tar", while ".env" and "data" stay as they are.
     */
    private static String fileBaseName(Path path) {
        String fileName = fileNameOf(path);
        int extensionStart = fileName.lastIndexOf('.');
        return extensionStart > 0 ? fileName.substring(0, extensionStart) : fileName;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
