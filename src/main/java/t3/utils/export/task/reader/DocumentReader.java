package t3.utils.export.task.reader;

import java.io.IOException;

import org.bson.Document;

import app.utils.hex.JsonDocumentReader;
import t3.utils.document.DocumentAttribute;
import t3.utils.export.ImportSource;

/**
 * Reads the documents of a source as document trees, optionally at most a number of them.
 */
public class DocumentReader implements AutoCloseable {

    private final ImportSource source;
    private final long limit;
    private ImportSource.Input input;
    private long read;

    public DocumentReader(ImportSource source) {
        // A limit of -1 means no limit.
        this(source, -1);
    }

    /** A limit of -1 reads all documents. */
    public DocumentReader(ImportSource source, long limit) {
        this.source = source;
        this.limit = limit;
    }

    public void open() throws IOException {
        // Call this before next, nextDocument or close; until then position and total are 0.
        input = source.open();
    }

    /** The next document as read, or null after the last (or at the limit). */
    public Document nextDocument() throws IOException {
        // Any negative limit reads everything, and 0 returns nothing. The limit is checked before
        // reading, so the input is never advanced past it.
        if (limit >= 0 && read >= limit) {
            return null;
        }
        Document next = input.next();
        if (next != null) {
            // read counts only the documents returned.
            read++;
        }
        return next;
    }

    /** The next document as a tree, or null after the last. */
    public DocumentAttribute next() throws IOException {
        Document next = nextDocument();
        return next == null ? null : JsonDocumentReader.readDocument(next);
    }

    public long getReadCount() {
        return read;
    }

    public long getPosition() {
        return input == null ? 0 : input.position();
    }

    public long getTotal() {
        return input == null ? 0 : input.total();
    }

    public ImportSource getSource() {
        return source;
    }

    @Override
    public void close() throws IOException {
        // Closing before open does nothing. input is not cleared, so a second close calls
        // input.close again.
        if (input != null) {
            input.close();
        }
    }
}
