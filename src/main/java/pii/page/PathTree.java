package pii.page;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import t3.utils.document.DocumentAttribute;

/**
 * The path trie shared by the documents of one page, and the writer settings each record is
 * interned with.
 */
final class PathTree {
    /**
     * The value settings, the chunk limits and a value writer built from those settings, shared by
     * every record of the page.
     */
    final ScanSettings valueLimits;
    final ChunkLimits chunkLimits;
    final BsonValueWriter valueWriter;

    /** Numbers each object's set of children; see {@link ScanPath#setGeneration(int)}. */
    int generation;

    private final ScanPath root = ScanPath.root();

    PathTree(ScanSettings valueLimits, ChunkLimits chunkLimits) {
        this.valueLimits = valueLimits;
        this.chunkLimits = chunkLimits;
        this.valueWriter = new BsonValueWriter(valueLimits);
    }

    ScanPath getRoot() {
        return root;
    }

    /**
     * Writes the document as one JSON record, adding its paths to the trie. Empty when the record
     * goes over the byte or key cap: such a document is not scanned.
     */
    Optional<ScanOutcome> intern(DocumentAttribute document) {
        // A record must fit an otherwise empty chunk, framing included.
        CappedByteArrayStream bytes = new CappedByteArrayStream(chunkLimits.maxBytes() - ScanChunk.overheadBytes);
        JsonWriter json = new JsonWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8));
        RecordJsonWriter writer = new RecordJsonWriter(this, json);
        try {
            // Writing starts at the trie root, at depth 0.
            writer.writeNode(document, new ScanCursor(root, 0));
            // OutputStreamWriter buffers; without the flush, toByteArray could miss the end of the
            // record.
            json.flush();
        } catch (RecordCapExceededException e) {
            // The bytes written so far are dropped with the record.
            return Optional.empty();
        } catch (IOException e) {
            // Writing to an in-memory stream is not expected to fail, so any failure is rethrown
            // unchecked.
            throw new IllegalStateException("Writing a record to memory failed", e);
        }
        return Optional.of(new ScanOutcome(bytes.toByteArray(), writer));
    }
}
