/*
 * Turns a viewer input of an IndexItem array into top-level rows, and each index's key fields into
 * its child rows. getParent links a key field back to its owner so the viewer can find it. Any
 * other input shows an empty tree.
 */
package t3.eldanex.gui.index.model;

import org.eclipse.jface.viewers.ITreeContentProvider;

/** Indexes as the tree's rows, each with its key fields below it. */
public class IndexContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object input) {
		return input instanceof IndexItem[] items ? items : new Object[0];
	}

	@Override
	public Object[] getChildren(Object parent) {
		return parent instanceof IndexItem item ? item.getKeys().toArray() : new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return element instanceof IndexItem.KeyField key ? key.getOwner() : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof IndexItem item && !item.getKeys().isEmpty();
	}
}
