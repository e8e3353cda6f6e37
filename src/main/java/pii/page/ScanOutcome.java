package pii.page;

import java.util.List;
import java.util.Set;

import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;

/** One document interned as a JSON record, with what it touches and what it left unsent. */
final class ScanOutcome {
    /**
     * getRecord returns this array itself, not a copy.
     */
    private final byte[] record;
    private final Set<ScanPath> paths;
    private final Set<ScanPath> distrustedPaths;
    private final List<DocumentNode> documents;
    private final List<DocumentElement> outputPaths;

    ScanOutcome(byte[] record, RecordJsonWriter writer) {
        this.record = record;
        // The writer's sets and lists are held as they are, not copied: paths comes from
        // visitedKeys, distrustedPaths from writtenKeys, documents from pendingNodes and
        // outputPaths from pendingArrays.
        this.paths = writer.visitedKeys;
        this.distrustedPaths = writer.writtenKeys;
        this.documents = writer.pendingNodes;
        this.outputPaths = writer.pendingArrays;
    }

    /** The record's JSON, UTF-8. */
    byte[] getRecord() {
        return record;
    }

    /** Every path the record carries, containers included; counted against the chunk's path cap. */
    Set<ScanPath> getPaths() {
        return paths;
    }

    /** The leaf paths whose values were sent: the report must name each of them. */
    Set<ScanPath> getDistrustedPaths() {
        return distrustedPaths;
    }

    /** Nodes whose content was not sent in full; they are hidden whole. */
    @SuppressWarnings("rawtypes")
    List getDocuments() {
        return documents;
    }

    /** Arrays cut at the element limit; their remaining elements are hidden. */
    @SuppressWarnings("rawtypes")
    List getOutputPaths() {
        return outputPaths;
    }
}
