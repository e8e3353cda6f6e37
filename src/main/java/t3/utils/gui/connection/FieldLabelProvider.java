/*
 * Labels chosen-field rows with the node name; null, or any element that is not a DocumentNode,
 * gets an empty label.
 */
package t3.utils.gui.connection;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.utils.document.DocumentNode;

class FieldLabelProvider extends ColumnLabelProvider {

    final FieldChooserDialog owner;

    FieldLabelProvider(final FieldChooserDialog owner) {
        this.owner = owner;
    }

    @Override public String getText(final Object element) {
        if (element == null) {
            return "";
        }
        if (element instanceof DocumentNode) {
            return ((DocumentNode) element).getName();
        }
        return "";
    }
}
