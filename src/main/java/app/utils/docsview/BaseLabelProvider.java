package app.utils.docsview;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.document.FieldType;

/**
 * Base of the label providers of document nodes: a node's image is the icon of its type in the
 * tree view.
 */
public class BaseLabelProvider extends ColumnLabelProvider {

	/** The tree icon of the type; null for a type without one. */
	public static Image getImage(FieldType type) {
		return type == null ? null : TreeTypeIconFactory.getInstance().getIcon(type);
	}

	/**
	 * An instance hook for subclasses to change a node's icon; the static lookup stays shared.
	 */
	protected Image imageFor(FieldType type) {
		return getImage(type);
	}
}
