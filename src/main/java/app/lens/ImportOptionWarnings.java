/*
 * Turns import settings into user-facing warnings about what the receiving side ignores or handles
 * differently. Each check yields an Optional message through warnIf; commandLineWarnings and
 * csvWarnings run their checks in a fixed order and keep only the present messages, so the output
 * follows the check order and an empty list means nothing to report. The remaining helpers answer
 * single questions about the duplicate-key policy and the drop flag. No state is kept; every field
 * is a constant.
 */
package app.lens;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.utils.PathOption;
import t3.utils.export.ColumnType;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.formatoptions.ArchiveOptions;
import t3.utils.export.formatoptions.CsvOptions;

final class ImportOptionWarnings {

    private static final String GZIP_FLAG = "--gzip";
    private static final String DROP_FLAG = "--drop";
    /**
     * Archive flags that are not reported as unapplied; --gzip is left out of this set and
     * filtered separately because gzipWarning reports it on its own.
     */
    private static final Set<String> KNOWN_FLAGS = Set.of("--archive", "--db", "--collection", DROP_FLAG);

    /**
     * Only these duplicate-_id policies pass without a warning; null passes as well.
     */
    private static final Set<ExportIdPolicy> SUPPORTED_DUPLICATE_POLICIES =
            EnumSet.of(ExportIdPolicy.ABORT, ExportIdPolicy.DROP_EXISTING_COLLECTION);

    private static final char DELIMITER = ',';
    private static final Character QUOTE = '"';
    /**
     * Used with find, so it matches a dot, digits, then another dot or the end anywhere in the
     * name, e.g. 'tags.0' and 'tags.0.name' match but 'v1.5x' and 'a.b' don't.
     */
    private static final Pattern NUMERIC_SEGMENT_PATTERN = Pattern.compile("\\.\\d+(\\.|$)");

    private ImportOptionWarnings() {}

    static List<String> fileFormatWarnings() {
        return List.of(
                "3T Lens reads the file as Extended JSON, either one JSON array or one document per line."
                        + " A file in mongo shell syntax, such as ObjectId(\"...\"),"
                        + " or with documents spread over several lines without an enclosing array can't be read");
    }

    /**
     * Returns an empty list for null or a supported policy, otherwise one message quoting the
     * policy's string form.
     */
    static List<String> duplicateKeyWarning(ExportIdPolicy policy) {
        if (policy == null || SUPPORTED_DUPLICATE_POLICIES.contains(policy)) {
            return List.of();
        }
        return List.of("'" + policy + "' isn't applied; 3T Lens inserts documents as-is"
                + " and stops at the first duplicate _id");
    }

    static boolean isDropExisting(ExportIdPolicy policy) {
        return policy == ExportIdPolicy.DROP_EXISTING_COLLECTION;
    }

    static boolean hasDropFlag(ArchiveOptions archive) {
        return archive.option(DROP_FLAG).isPresent();
    }

    /**
     * gzip comes before the restore-option list in the result when both apply.
     */
    static List<String> commandLineWarnings(ArchiveOptions archive) {
        return Stream.of(
                        gzipWarning(archive),
                        restoreOptionWarning(archive))
                .flatMap(Optional::stream)
                .toList();
    }

    private static Optional<String> gzipWarning(ArchiveOptions archive) {
        return warnIf(
                archive.option(GZIP_FLAG).isPresent(),
                "Compression (--gzip) isn't passed to 3T Lens;"
                        + " the import may fail if 3T Lens doesn't detect a compressed archive itself");
    }

    private static Optional<String> restoreOptionWarning(ArchiveOptions archive) {
        // Null keys, --gzip and the known flags are skipped and the rest joined with ', ', e.g.
        // --archive, --foo and --bar give '--foo, --bar'; an empty join means no warning.
        String unapplied = archive.options().stream()
                .map(PathOption::getKey)
                .filter(Objects::nonNull)
                .filter(option -> !GZIP_FLAG.equals(option) && !KNOWN_FLAGS.contains(option))
                .collect(Collectors.joining(", "));
        return warnIf(
                !unapplied.isEmpty(),
                "These restore options aren't applied by 3T Lens: " + unapplied);
    }

    static List<String> csvWarnings(CsvOptions options) {
        // Null options give no warnings; otherwise the nine checks below run in the order listed
        // and their messages keep that order.
        if (options == null) {
            return List.of();
        }
        return Stream.of(
                        delimiterWarning(options),
                        quoteWarning(options),
                        headerWarning(options),
                        columnWarning(options),
                        trimWarning(options),
                        emptyFieldWarning(options),
                        typeWarning(options),
                        nestedWarning(options),
                        arrayWarning(options))
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * Any delimiter other than a comma warns.
     */
    private static Optional<String> delimiterWarning(CsvOptions options) {
        return warnIf(
                options.delimiter != DELIMITER,
                "The delimiter isn't applied; 3T Lens expects '" + DELIMITER + "'");
    }

    /**
     * Objects.equals compares the configured quote character with the expected double quote by
     * value.
     */
    private static Optional<String> quoteWarning(CsvOptions options) {
        return warnIf(
                !Objects.equals(options.quoteChar, QUOTE),
                "The quote character isn't applied; 3T Lens expects '" + QUOTE + "'");
    }

    /**
     * Warns when the file is read without a header row or any lines are skipped.
     */
    private static Optional<String> headerWarning(CsvOptions options) {
        return warnIf(
                options.noHeaderRow || options.skipLines > 0,
                "Header and line-skipping settings aren't applied by 3T Lens");
    }

    private static Optional<String> columnWarning(CsvOptions options) {
        return warnIf(
                hasColumnOverrides(options),
                "Overridden or skipped columns aren't applied by 3T Lens");
    }

    private static Optional<String> trimWarning(CsvOptions options) {
        return warnIf(
                hasTrimming(options),
                "Trimming and unescaping of values isn't applied by 3T Lens");
    }

    private static Optional<String> typeWarning(CsvOptions options) {
        return warnIf(hasNonStringTypes(options), "3T Lens imports all values as strings");
    }

    private static Optional<String> nestedWarning(CsvOptions options) {
        return warnIf(
                needsNestedInference(options),
                "Nested documents aren't inferred from dotted column names by 3T Lens");
    }

    /**
     * Warns for every strategy other than MAKE_EMPTY_STRING, null included.
     */
    private static Optional<String> emptyFieldWarning(CsvOptions options) {
        return warnIf(
                options.emptyFieldStrategy != CsvOptions.EmptyFieldImportStrategy.MAKE_EMPTY_STRING,
                "Empty fields are imported as empty strings by 3T Lens");
    }

    private static Optional<String> arrayWarning(CsvOptions options) {
        return warnIf(
                needsArrayInference(options),
                "Arrays aren't detected from numbered column names (e.g. 'tags.0') by 3T Lens");
    }

    private static Optional<String> warnIf(boolean condition, String message) {
        return condition ? Optional.of(message) : Optional.empty();
    }

    private static boolean hasTrimming(CsvOptions options) {
        return (options.trimLeading || options.trimTrailing) || options.unescape;
    }

    private static boolean hasColumnOverrides(CsvOptions options) {
        return hasCustomColumns(options) || hasSkippedColumns(options);
    }

    private static boolean hasCustomColumns(CsvOptions options) {
        // A custom column list counts only when non-empty and different from columnNames; a list
        // equal to columnNames gives no warning.
        List<String> columns = options.customColumnNames;
        return columns != null && !columns.isEmpty() && !columns.equals(options.columnNames);
    }

    private static boolean hasSkippedColumns(CsvOptions options) {
        // Any TRUE entry means a column is skipped; null entries are not TRUE, so they don't
        // count.
        return options.skippedColumns != null && Arrays.asList(options.skippedColumns).contains(Boolean.TRUE);
    }

    private static boolean hasNonStringTypes(CsvOptions options) {
        // Null types are skipped, so an array holding only nulls and STRING gives no warning.
        return options.columnTypes != null
                && Arrays.stream(options.columnTypes)
                        .filter(Objects::nonNull)
                        .anyMatch(type -> type != ColumnType.STRING);
    }

    private static boolean needsNestedInference(CsvOptions options) {
        // Dotted names warn unless keepDottedNames is set; a name such as tags.0 can trigger both
        // this and the array warning.
        return !options.keepDottedNames && anyContainsDot(effectiveColumns(options));
    }

    private static List<String> effectiveColumns(CsvOptions options) {
        // Custom names win whenever the list is non-null, even when it is empty, in which case no
        // column can match.
        return options.customColumnNames != null ? options.customColumnNames : options.columnNames;
    }

    private static boolean needsArrayInference(CsvOptions options) {
        return !options.keepNumberedNames && anyMatchesIndex(effectiveColumns(options));
    }

    private static boolean anyContainsDot(List<String> columns) {
        return anyNonNullMatches(columns, column -> column.indexOf('.') >= 0);
    }

    private static boolean anyMatchesIndex(List<String> columns) {
        return anyNonNullMatches(columns, column -> NUMERIC_SEGMENT_PATTERN.matcher(column).find());
    }

    private static boolean anyNonNullMatches(List<String> columns, Predicate<String> condition) {
        // A null list or null names count as no match.
        return columns != null && columns.stream().filter(Objects::nonNull).anyMatch(condition);
    }
}
