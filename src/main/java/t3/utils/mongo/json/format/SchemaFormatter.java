package t3.utils.mongo.json.format;

import t3.utils.export.ExportJsonMode;
import t3.utils.mongo.json.DocumentJsonWriter;

/**
 * Writes a query or schema document in the legacy mongo shell form, on one line or one field per
 * line.
 */
public class SchemaFormatter extends DocumentJsonWriter {

    public SchemaFormatter(boolean multiline) {
        // The output mode is always the legacy shell form; only the line layout is left to the
        // caller.
        super(ExportJsonMode.JSON_MONGO_SHELL, multiline);
    }
}
