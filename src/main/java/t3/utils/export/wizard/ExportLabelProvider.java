/*
 * Labels tree nodes with their original name, so a renamed node still shows the name it was loaded
 * with, and picks an icon from the node's place in the tree.
 */
package t3.utils.export.wizard;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

public class ExportLabelProvider extends ColumnLabelProvider {

    @Override
    public Image getImage(Object element) {
        ExportTreeNode node = (ExportTreeNode) element;
        // A node without a parent is a database. Child nodes are collections, with a separate icon
        // for time-series collections.
        if (node.getParent() == null) {
            // DATABASE
            return IconRegistry.getImage(IconKey.Database);
        }

        // COLLECTION
        if (element instanceof OpenCollection && ((OpenCollection) element).isTimeSeries()) {
            return IconRegistry.getImage(IconKey.OpenConnectionsTreeCollectionTimeSeries);
        }
        return IconRegistry.getImage(IconKey.Collection);
    }

    @Override
    public String getText(Object o) {
        return ((ExportTreeNode) o).getOriginalName();
    }

}
