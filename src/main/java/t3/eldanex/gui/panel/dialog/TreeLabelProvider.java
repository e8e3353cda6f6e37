package t3.eldanex.gui.panel.dialog;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.utils.document.DocumentNode;

/**
 * A source field as its name and type, e.g. "price (Double)".
 */
class TreeLabelProvider extends ColumnLabelProvider {
	final AddFieldDialog dialog;

	TreeLabelProvider(AddFieldDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public String getText(Object element) {
		DocumentNode node = (DocumentNode) element;
		// The element must be a DocumentNode. The type is shown by its description.
		return node.getName() + " (" + node.getType().getDescription() + ")";
	}
}
