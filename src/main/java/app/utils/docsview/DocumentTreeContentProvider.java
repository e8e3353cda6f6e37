/*
 * Supplies rows for a JFace tree viewer over document nodes. getElements picks the top-level rows.
 * getChildren turns a node's children into a filtered page whose size comes from a MoreItem pager
 * stored as an extension on that node. When children are cut off, the pager is added as the last
 * row. getParent maps each row, pager rows included, back to its node. The expandAll and
 * includeFields flags and the filter are shared state. Callers set them, and every later
 * getChildren call reads them.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentContainer;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.MessageNode;
import t3.utils.document.RootNode;

public class DocumentTreeContentProvider
implements ITreeContentProvider {
    /**
     * When true, attributes and messages give their children sorted rather than in stored order.
     */
    private boolean expandAll = false;
    private boolean includeFields = false;
    private Predicate filter;

    /**
     * The type checks run in this order and the first match decides. Any other input gives an
     * empty array.
     */
    private Object[] rawChildren(Object inputElement) {
        if (inputElement instanceof DocumentAttribute) {
            DocumentAttribute documentAttribute = (DocumentAttribute) inputElement;
            // An attribute whose isDirty is false yields one placeholder string row instead of its
            // children, so the viewer still shows something under it.
            if (documentAttribute.isDirty()) {
                if (this.expandAll) {
                    return documentAttribute.getSortedChildren();
                }
                return documentAttribute.getChildren().toArray();
            }
            // placeholder row while the children are not available yet
            return new String[]{"loading..."};
        }
        if (inputElement instanceof MessageNode) {
            MessageNode messageDoc = (MessageNode) inputElement;
            if (this.expandAll) {
                return messageDoc.getSortedChildren();
            }
            return messageDoc.getChildren().toArray();
        }
        if (inputElement instanceof DocumentElement) {
            DocumentElement doc = (DocumentElement) inputElement;
            return doc.getItems().toArray();
        }
        if (inputElement instanceof DocumentContainer) {
            DocumentContainer documentContainer = (DocumentContainer) inputElement;
            return documentContainer.getNodes().toArray();
        }
        return new DocumentNode[0];
    }

    @Override
    public Object[] getChildren(Object inputElement) {
        // Pager rows and placeholder strings are not nodes, so they never expand.
        if (!(inputElement instanceof DocumentNode)) {
            return new Object[0];
        }
        // Every field node, unpaged: no pager row and no placeholder of a document not loaded.
        if (this.includeFields) {
            return this.applyFilter(((DocumentNode) inputElement).getChildren().toArray());
        }
        // The pager is kept on the node, so its page size and resume point carry over between
        // calls.
        MoreItem pager = this.getPager((DocumentNode) inputElement);
        Object[] all = this.applyFilter(this.rawChildren(inputElement));
        // Example: effective page size 50 and 120 children left after filtering. The first 50 are
        // kept, the 50th becomes the resume point, and the pager is added, giving 51 rows.
        List<Object> nodes = Arrays.asList(all).stream().limit(pager.getEffectivePageSize()).collect(Collectors.toList());
        if (!nodes.isEmpty()) {
            Object lastObject = nodes.get(nodes.size() - 1);
            // If the last kept row is the placeholder string, the resume point keeps its earlier
            // value.
            if (lastObject instanceof DocumentNode) {
                DocumentNode last = (DocumentNode) lastObject;
                pager.setResumeAt(last);
            }
        }
        // The pager row appears only when filtering left more children than the page shows.
        if (nodes.size() < all.length) {
            nodes.add(pager);
        }
        return nodes.toArray();
    }

    private MoreItem getPager(DocumentNode target) {
        // The supplier builds a pager bound to this node. Whatever is stored under the MoreItem
        // class key is cast back to MoreItem.
        return (MoreItem) target.computeExtension(MoreItem.class, () -> new MoreItem(target));
    }

    public Object getParent(Object element) {
        // A pager row reports its document as parent, so the viewer can place it under that node.
        if (element instanceof MoreItem) {
            return ((MoreItem) element).getDocument();
        }
        if (element instanceof DocumentNode) {
            DocumentNode parent = ((DocumentNode) element).getParent();
            // Children of a RootNode report no parent, so they act as top-level rows.
            if (parent instanceof RootNode) {
                return null;
            }
            return parent;
        }
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // Attributes always report children, so they can be expanded before their content has
        // loaded and show the placeholder.
        if (element instanceof DocumentAttribute) {
            return true;
        }
        if (element instanceof DocumentNode) {
            return ((DocumentNode) element).hasChildren();
        }
        if (element instanceof DocumentContainer) {
            return !((DocumentContainer) element).getNodes().isEmpty();
        }
        return false;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof DocumentContainer) {
            DocumentContainer documentContainer = (DocumentContainer) inputElement;
            // When the first node is a RootNode, only that root's content becomes the single
            // top-level row.
            if (documentContainer.getNode(0) instanceof RootNode) {
                RootNode root = (RootNode) documentContainer.getNode(0);
                return new Object[]{root.getContent()};
            }
            return documentContainer.getNodes().toArray();
        }
        if (inputElement instanceof ArrayList) {
            return ((ArrayList) inputElement).toArray();
        }
        if (inputElement instanceof DocumentAttribute[]) {
            return (DocumentAttribute[]) inputElement;
        }
        if (inputElement instanceof DocumentNode[]) {
            return (DocumentNode[]) inputElement;
        }
        return new Object[0];
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    public boolean isExpandAll() {
        return this.expandAll;
    }

    public void setExpandAll(boolean expandAll) {
        this.expandAll = expandAll;
    }

    /** Whether the children of a node are all its field nodes, rather than a page of rows. */
    public void setIncludeFields(boolean includeFields) {
        this.includeFields = includeFields;
    }

    public void setFilter(Predicate filter) {
        this.filter = filter;
    }

    /**
     * A null filter returns the array unchanged. Non-node rows such as placeholders always pass,
     * and only DocumentNode rows are tested.
     */
    private Object[] applyFilter(Object[] elements) {
        if (this.filter == null) {
            return elements;
        }
        return Arrays.asList(elements).stream()
                     .filter(i -> !(i instanceof DocumentNode) || this.filter.test((DocumentNode) i))
                     .collect(Collectors.toList()).toArray();
    }
}
