package pii.page;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.MessageNode;

/** Writes a document tree as one JSON record, tracking paths and deferred nodes. */
final class RecordJsonWriter {
    /** Shared limits, value writer and generation counter. */
    final PathTree tree;

    /** Every path seen; its count is capped by the chunk limits. */
    final Set<ScanPath> visitedKeys;

    /** Paths whose leaf value was written. */
    final Set<ScanPath> writtenKeys;

    /** Nodes whose content was not written in full. */
    final List<DocumentNode> pendingNodes;

    /** Arrays cut off at the element limit. */
    final List<DocumentElement> pendingArrays;
    private final JsonWriter writer;

    RecordJsonWriter(PathTree tree, JsonWriter writer) {
        this.tree = tree;
        visitedKeys = new HashSet<>();
        writtenKeys = new HashSet<>();
        pendingNodes = new ArrayList<>();
        pendingArrays = new ArrayList<>();
        this.writer = writer;
    }

    private void writeObject(MessageNode object, ScanCursor cursor) throws IOException {
        writer.beginObject();
        // Braces are still written at the depth limit, so the JSON stays valid while the content
        // is deferred.
        if (isDepthExceeded(cursor)) {
            deferNode(object); // The object is written empty and deferred.
        } else {
            // The generation counter lives on the shared tree. Each object's children get one new
            // number, taken before any child is written.
            int childGeneration = ++tree.generation;
            for (DocumentNode child : object.getChildren()) {
                writeField(child, cursor, childGeneration);
            }
        }
        writer.endObject();
    }

    private void writeField(DocumentNode child, ScanCursor parent, int childGeneration) throws IOException {
        // Null children get no key at all.
        if (child == null) {
            return;
        }
        ScanPath key = parent.path().child(child.getName());
        key.setGeneration(childGeneration);
        // The key is counted before its name is written, so the key cap throws before output
        // grows.
        recordKey(key);
        writer.name(key.getName());
        writeNode(child, parent.enter(key));
    }

    private void writeArray(DocumentElement array, ScanCursor arrayCursor) throws IOException {
        writer.beginArray();
        if (isDepthExceeded(arrayCursor)) {
            deferNode(array);
        } else {
            writeArrayElements(array, arrayCursor);
        }
        writer.endArray();
    }

    private void writeArrayElements(DocumentElement array, ScanCursor arrayCursor)
            throws IOException {
        List<DocumentNode> children = array.getChildren();
        // All indices share the array's path, so every element maps to one key. Depth still
        // increases.
        ScanCursor elementCursor = arrayCursor.enter(arrayCursor.path()); // No JSON key for indices.
        // With 10 children and a limit of 3, only 3 are written. The rest are hidden later by
        // ScanReportMasker.
        int end = Math.min(children.size(), tree.valueLimits.maxArrayElements());
        for (int i = 0; i < end; i++) {
            writeNode(children.get(i), elementCursor);
        }
        if (end < children.size()) {
            pendingArrays.add(array);
        }
    }

    void writeNode(DocumentNode node, ScanCursor cursor) throws IOException {
        if (node instanceof MessageNode message) {
            writeObject(message, cursor);
        } else if (node instanceof DocumentElement element) {
            writeArray(element, cursor);
        } else {
            writeLeaf(node, cursor.path());
        }
    }

    private void writeLeaf(DocumentNode node, ScanPath key) throws IOException {
        // The path counts as written even when its value is null or deferred.
        writtenKeys.add(key);
        if (node == null) {
            writer.nullValue();
        } else if (!tree.valueWriter.writeSafely(writer, node.getValue())) {
            // Values that could not be written in full are deferred.
            pendingNodes.add(node);
        }
    }

    /** True once the cursor reaches the depth limit. */
    private boolean isDepthExceeded(ScanCursor cursor) {
        // Reaching the limit counts as exceeded. With maxDepth 2, content at depth 2 is deferred.
        return cursor.depth() >= tree.valueLimits.maxDepth();
    }

    /** Defers only nodes that have children. */
    private void deferNode(DocumentNode node) {
        // An empty container has nothing left to scan, so it is not deferred.
        if (!node.getChildren().isEmpty()) {
            pendingNodes.add(node);
        }
    }

    private void recordKey(ScanPath key) throws IOException {
        visitedKeys.add(key);
        // maxKeys distinct paths are allowed; one more throws.
        if (visitedKeys.size() > tree.chunkLimits.maxKeys()) {
            throw new RecordCapExceededException();
        }
    }

}
