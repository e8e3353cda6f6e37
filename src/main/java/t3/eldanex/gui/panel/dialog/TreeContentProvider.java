package t3.eldanex.gui.panel.dialog;

import org.eclipse.jface.viewers.ITreeContentProvider;

import t3.utils.document.DocumentNode;

/**
 * The source schema's fields as a tree: the input is the array of top-level fields.
 */
class TreeContentProvider implements ITreeContentProvider {
	final AddFieldDialog dialog;

	TreeContentProvider(AddFieldDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public Object[] getElements(Object input) {
		// The input must be an Object[]. Any other input throws ClassCastException.
		return (Object[]) input;
	}

	@Override
	public Object[] getChildren(Object parent) {
		// Every element must be a DocumentNode. A leaf gives an empty array.
		return ((DocumentNode) parent).getChildren().toArray();
	}

	@Override
	public Object getParent(Object element) {
		return ((DocumentNode) element).getParent();
	}

	@Override
	public boolean hasChildren(Object element) {
		return ((DocumentNode) element).hasChildren();
	}
}
