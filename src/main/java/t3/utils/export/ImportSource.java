package t3.utils.export;

import java.io.IOException;

import org.bson.Document;

/**
 * Where documents are read from for an import or export: a file, a collection, a list of
 * documents, a SQL query.
 */
public interface ImportSource {

    /** Reads the documents one by one. */
    interface Input extends AutoCloseable {

        /** The next document, or null after the last. */
        Document next() throws IOException;

        /** How far reading got, in the unit of {@link #total()} (bytes or documents). */
        default long position() {
            return 0;
        }

        /** The end value of {@link #position()}, 0 when not known. */
        default long total() {
            return 0;
        }

        @Override
        void close() throws IOException;
    }

    /**
     * Input is AutoCloseable, so callers close it when done, also after next() throws.
     */
    Input open() throws IOException;

    String getDisplayName();
}
