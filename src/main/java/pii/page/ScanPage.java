package pii.page;

import java.util.AbstractList;
import java.util.BitSet;
import java.util.List;

import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;

/**
 * The outcome of scanning one page: the path trie with its verdicts, the nodes and arrays that were
 * not sent in full, and the input documents that were not scanned at all.
 */
final class ScanPage {
    private final ScanPath root;
    private final List<DocumentNode> nodes;
    private final List<DocumentElement> elements;
    private final BitSet notScanned;
    private final int chunkCount;
    private final ScanSettings settings;

    ScanPage(ScanPath root, List<? extends DocumentNode> nodes, List<DocumentElement> elements,
            BitSet notScanned, int chunkCount, ScanSettings settings) {
        this.root = root;
        // List.copyOf keeps its own unmodifiable copy, so later changes to the caller's list don't
        // show here; a null node throws NullPointerException.
        this.nodes = List.copyOf(nodes);
        this.elements = elements;
        // Cloned so the caller may clear or reuse its BitSet after building the page.
        this.notScanned = (BitSet) notScanned.clone();
        this.chunkCount = chunkCount;
        this.settings = settings;
    }

    ScanPath getRoot() {
        return root;
    }

    /** Nodes to hide whole: unscanned documents and the deferred nodes of scanned ones. */
    List<DocumentNode> getNodes() {
        return nodes;
    }

    /** Arrays whose elements past {@link ScanSettings#maxArrayElements()} were not sent. */
    List<DocumentElement> getElements() {
        return elements;
    }

    /** Input indexes of the documents that were not scanned, ascending. */
    List<Integer> getNotScanned() {
        // The set bits stream in ascending order, so the list is sorted and holds no duplicates.
        return notScanned.stream().boxed().toList();
    }

    /**
     * Per input index, whether that document was not scanned. Read by index; an index past the
     * last unscanned document reads false.
     */
    List<Boolean> getFlags() {
        // A live view over the BitSet, not a copy. For unscanned inputs {1, 4} it reads [false,
        // true, false, false, true]; with none unscanned it is empty.
        return new AbstractList<>() {
            @Override
            public Boolean get(int index) {
                return notScanned.get(index);
            }

            @Override
            public int size() {
                // length() is the highest set bit plus one, not the count of set bits.
                return notScanned.length();
            }
        };
    }

    int getChunkCount() {
        return chunkCount;
    }

    ScanSettings getSettings() {
        return settings;
    }
}
