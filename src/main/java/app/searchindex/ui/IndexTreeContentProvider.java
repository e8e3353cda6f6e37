package app.searchindex.ui;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

import app.vectorsearch.VectorSearchIndexEntry;

/// Tree content provider for the search indexes: the input list gives the roots, each index has a single
/// [IndexTreeNode] as its child, and tree nodes supply their own children.
final class IndexTreeContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(Object inputElement) {
        // Input that is not a List yields no roots.
        return inputElement instanceof List list ? list.toArray() : new Object[0];
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof VectorSearchIndexEntry root) {
            // Each call builds a fresh node from the index; getParent maps that node back through
            // getSource.
            return new Object[] { IndexTreeNode.fromModel(root) };
        }
        if (parentElement instanceof IndexTreeNode node) {
            return node.getChildren().toArray();
        }
        return new Object[0];
    }

    @Override
    public Object getParent(Object element) {
        // Index roots have no parent.
        return element instanceof IndexTreeNode node ? node.getSource() : null;
    }

    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof VectorSearchIndexEntry index) {
            // An index with no fields shows no expand arrow, even though getChildren would return
            // a node.
            return !index.getFields().isEmpty();
        }
        return element instanceof IndexTreeNode node && !node.getChildren().isEmpty();
    }
}
