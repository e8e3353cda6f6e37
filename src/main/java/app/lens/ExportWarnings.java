/*
 * Builds the notes that tell the user which Studio 3T export settings 3T Lens ignores or writes
 * differently. jsonNotes yields the format note, then the indentation note when it applies, then
 * the storage note. csvNotes yields four fixed notes, ending with the storage note, followed by
 * one note for each CSV option that differs from what 3T Lens writes. Helpers built on noteIf
 * return Optionals, which are flattened so that only notes whose condition holds appear.
 */
package app.lens;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import t3.utils.export.formatoptions.CsvOptions;

final class ExportWarnings
{
    /**
     * Both formats share this note; prepare in ExportTaskValidator collapses repeats when several
     * units are prepared.
     */
    private static final String STORAGE_NOTE =
        "The folder of the export file isn't used; 3T Lens stores the file in its own storage";
    private static final char COMMA = ',';
    /**
     * Boxed so that quoteNote can compare it with equals against the encapsulator; any other value
     * yields the note.
     */
    private static final Character QUOTE_CHAR = '"';

    private ExportWarnings()
    {
    }

    static List jsonNotes(t3.utils.export.units.JsonExportUnit unit)
    {
        // A null unit is tolerated: its format is null, so the generic format label is used and no
        // indentation note is added.
        t3.utils.export.ExportJsonMode jsonFormat = unit == null ? null : unit.getJsonFormat();
        return Stream.concat(
            Stream.concat(Stream.of(jsonFormatNote(jsonFormat)),
                          indentNote(unit).stream()),
            Stream.of(STORAGE_NOTE)
        ).toList();
    }

    private static String jsonFormatNote(t3.utils.export.ExportJsonMode jsonFormat)
    {
        // The wording depends on whether the format maps to canonical or to relaxed Extended JSON.
        if (JsonFormat.closestTo(jsonFormat) == JsonFormat.CANONICAL)
        {
            return formatLabel(jsonFormat)
                   + " is written as canonical Extended JSON by 3T Lens."
                   + " It keeps every type, but its notation differs,"
                   + " for example {\"$numberDouble\": \"1.5\"} for a double."
                   + " Studio 3T's JSON import can't read canonical doubles yet,"
                   + " so import the file with mongoimport --jsonArray";
        }
        return formatLabel(jsonFormat)
               + " isn't applied; 3T Lens writes relaxed Extended JSON instead,"
               + " such as {\"$oid\": ...} for an ObjectId;"
               + " 64-bit integers are written as plain numbers"
               + " and may be read back as 32-bit integers";
    }

    private static Optional indentNote(t3.utils.export.units.JsonExportUnit unit)
    {
        // This note is added only when the unit is not set to write a JSON array.
        return noteIf(unit != null && !unit.isJsonArray(),
                      "3T Lens writes the documents as one indented JSON array,"
                      + " not one after another");
    }

    static List csvNotes(CsvOptions options)
    {
        return Stream.concat(csvFixedNotes().stream(), csvOptionNotes(options).stream()).toList();
    }

    private static String formatLabel(t3.utils.export.ExportJsonMode jsonFormat)
    {
        return jsonFormat == null
               ? "The selected JSON format"
               : "The JSON format '" + jsonFormat.userFriendlyString + "'";
    }

    private static List csvFixedNotes()
    {
        return List.of(
            "The selected fields aren't applied;"
            + " 3T Lens uses the top-level fields of the first document"
            + " as columns, sorted by name,"
            + " leaves out fields that aren't in it"
            + " and writes nested values in a single cell",
            "3T Lens writes null values as <nil>, dates as the number of"
            + " milliseconds since 1970-01-01 UTC and ObjectIds as ObjectID(\"...\")",
            "If no documents are exported, 3T Lens stores an empty file,"
            + " without a header row",
            STORAGE_NOTE
        );
    }

    private static List csvOptionNotes(CsvOptions options)
    {
        // Without options, only the fixed notes are returned.
        if (options == null)
        {
            return List.of();
        }
        // Notes keep this fixed order. Options that already match what 3T Lens writes (comma,
        // double quote, headers on, Unix separator, no escaping) add nothing.
        return Stream.of(
            delimiterNote(options),
            quoteNote(options),
            headerNote(options),
            recordSeparatorNote(options),
            escapeNote(options)
        ).flatMap(Optional::stream).toList();
    }

    private static Optional delimiterNote(CsvOptions options)
    {
        return noteIf(options.delimiter != COMMA,
                      "The delimiter isn't applied; 3T Lens writes ','");
    }

    private static Optional quoteNote(CsvOptions options)
    {
        return noteIf(!QUOTE_CHAR.equals(options.encapsulator),
                      "The encapsulation character isn't applied;"
                      + " 3T Lens quotes with '\"'");
    }

    private static Optional headerNote(CsvOptions options)
    {
        return noteIf(!options.includeHeaders,
                      "Column headers can't be turned off; 3T Lens always writes them");
    }

    private static Optional recordSeparatorNote(CsvOptions options)
    {
        return noteIf(!options.unixRecordSeparator,
                      "The Windows record separator isn't applied;"
                      + " 3T Lens writes \\n");
    }

    private static Optional escapeNote(CsvOptions options)
    {
        return noteIf(options.escapeControlChars,
                      "Escaping of control characters isn't applied by 3T Lens");
    }

    private static Optional noteIf(boolean condition, String message)
    {
        return condition ? Optional.of(message) : Optional.empty();
    }

}
