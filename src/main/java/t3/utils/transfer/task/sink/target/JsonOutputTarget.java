/*
 * Writes each document as JSON text, in the chosen mode, to the output's writer. Documents are
 * separated by newlines, or placed inside brackets with commas between them when asArray is set.
 * Close writes the closing bracket or final newline and flushes.
 */
package t3.utils.transfer.task.sink.target;

import java.io.IOException;
import java.io.Writer;

import app.utils.hex.MongoConverter;
import t3.utils.document.DocumentAttribute;
import t3.utils.export.ExportJsonMode;
import t3.utils.mongo.json.DocumentJsonWriter;
import t3.utils.transfer.task.sink.source.TextOutput;

/**
 * Writes documents as JSON in one of the JSON forms: either one document after another, or as one
 * JSON array.
 */
public final class JsonOutputTarget implements OutputTarget {

    private final ExportJsonMode mode;
    private final boolean asArray;
    private DocumentJsonWriter formatter;
    private Writer out;
    /**
     * Stays true until the first document is written, so separators go only between documents.
     * With no documents, an array output still gets both brackets.
     */
    private boolean first = true;

    public JsonOutputTarget(ExportJsonMode mode, boolean asArray) {
        this.mode = mode;
        this.asArray = asArray;
    }

    @Override
    public void open(TextOutput source) throws IOException {
        out = source.getWriter();
        formatter = new MongoConverter().withFormat(mode);
        if (asArray) {
            out.write("[\n");
        }
    }

    @Override
    public void write(DocumentAttribute document) throws IOException {
        if (!first) {
            out.write(asArray ? ",\n" : "\n");
        }
        first = false;
        out.write(formatter.format(document).text);
    }

    @Override
    public void close() throws IOException {
        if (out != null) {
            out.write(asArray ? "\n]\n" : "\n");
            out.flush();
        }
    }

    @Override
    public String getDisplayString() {
        return "JSON (" + mode.userFriendlyString + ")";
    }
}
