/*
 * Reads a JSON file as a stream of documents. open wraps the file in a byte counter, a gzip
 * decoder for names ending ".gz", and a UTF-8 reader. It returns an Input whose next method cuts
 * out one brace-balanced object with nextObject and parses it with Document.parse. Progress is the
 * counted bytes against the file size, so for a gzipped file both figures are compressed bytes.
 */
package t3.utils.export;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.bson.Document;
import org.bson.json.JsonParseException;

/**
 * A JSON file: documents one after another (one per line or not), or one JSON array of documents;
 * MongoDB Extended JSON and shell forms such as ObjectId("...") are read. A ".gz" file is
 * decompressed.
 */
public class FileImportSource extends FileImportInput {

    public FileImportSource(String path) {
        super(Path.of(path));
    }

    @Override
    public Input open() throws IOException {
        long size = Files.size(path);
        // The counter sits beneath the gzip decoder, so it counts bytes taken from the file
        // itself, the same unit as size.
        CountingStream counting = new CountingStream(Files.newInputStream(path));
        InputStream raw = path.toString().endsWith(".gz") ? new GZIPInputStream(counting) : counting;
        BufferedReader reader = new BufferedReader(new InputStreamReader(raw, StandardCharsets.UTF_8));
        return new Input() {
            private long index;

            @Override
            public Document next() throws IOException {
                String text = nextObject(reader);
                if (text == null) {
                    return null;
                }
                // Counts from 1, so a parse failure in the third object reports "document 3".
                index++;
                try {
                    return Document.parse(text);
                } catch (JsonParseException e) {
                    throw new IOException("Invalid JSON in document " + index + " of " + path + ": " + e.getMessage(), e);
                }
            }

            @Override
            public long position() {
                // Can run ahead of the parsed documents, because the reader buffers its input.
                return counting.count;
            }

            @Override
            public long total() {
                return size;
            }

            @Override
            public void close() throws IOException {
                reader.close();
            }
        };
    }

    /**
     * The text of the next top-level JSON object; array brackets and commas between objects are
     * skipped. Null at the end.
     */
    static String nextObject(BufferedReader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        int depth = 0;
        boolean inString = false;
        char quote = 0;
        boolean escaped = false;
        int c;
        // Outside an object, every character, including '[', ',' and whitespace, is dropped until
        // the next '{'.
        while ((c = reader.read()) != -1) {
            char ch = (char) c;
            if (depth == 0) {
                if (ch == '{') {
                    depth = 1;
                    text.append(ch);
                }
                continue;
            }
            text.append(ch);
            // Braces inside strings do not count. Double and single quotes both open a string, and
            // a backslash escapes the next character, so in "a\"}" the string stays open past the
            // escaped quote.
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (ch == '\\') {
                    escaped = true;
                } else if (ch == quote) {
                    inString = false;
                }
            } else if (ch == '"' || ch == '\'') {
                inString = true;
                quote = ch;
            } else if (ch == '{') {
                depth++;
            } else if (ch == '}') {
                depth--;
                if (depth == 0) {
                    return text.toString();
                }
            }
        }
        // Ending inside an object is an error. Ending between objects returns null, which next
        // passes on as the end of input.
        if (depth > 0) {
            throw new IOException("Unexpected end of file inside a JSON document");
        }
        return null;
    }

    /** Counts the bytes read from the file, for progress. */
    static final class CountingStream extends java.io.FilterInputStream {
        /**
         * Read by position without synchronization, from the same reading flow.
         */
        long count;

        CountingStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            // End of stream (-1) and empty reads add nothing.
            if (n > 0) {
                count += n;
            }
            return n;
        }
    }
}
