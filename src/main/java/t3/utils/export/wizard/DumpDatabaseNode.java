package t3.utils.export.wizard;

import java.util.ArrayList;
import java.util.List;

/**
 * A database of a dump in the restore's tree, with its collections.
 */
class DumpDatabaseNode extends ExportTreeNode {

    private final List<ExportTreeNode> children = new ArrayList<>();

    DumpDatabaseNode(String name) {
        super(name, null);
    }

    void add(ExportTreeNode collection) {
        children.add(collection);
    }

    @Override
    public List<ExportTreeNode> getChildren() {
        // A copy: collections can be added only through add().
        return new ArrayList<>(children);
    }
}
