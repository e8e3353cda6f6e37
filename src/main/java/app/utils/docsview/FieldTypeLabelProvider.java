/*
 * Gives the table's column label providers a shared way to get the icon for a field type, taken
 * from the single TableTypeIcons instance.
 */
package app.utils.docsview;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.document.FieldType;

public abstract class FieldTypeLabelProvider extends ColumnLabelProvider {

    public static Image getImage(FieldType fieldType) {
        return TableTypeIcons.getInstance().getIcon(fieldType);
    }
}
