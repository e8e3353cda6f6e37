package app.lens;

import java.util.List;

/**
 * The file format of an export unit as the remote server writes it: the format, the notes about
 * the unit's format settings it does not apply, and the JSON notation (null for CSV).
 */
record FileFormatSpec(ExportFormat format, List notes, String jsonFormat) {
}
