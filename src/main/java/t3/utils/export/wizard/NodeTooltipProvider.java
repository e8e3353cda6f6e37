/*
 * Shows a node's current, possibly renamed, name as its text, and a tooltip telling the user what
 * the node will be imported as.
 */
package t3.utils.export.wizard;

import org.eclipse.jface.viewers.ColumnLabelProvider;

public class NodeTooltipProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        return ((ExportTreeNode) element).getName();
    }

    @Override
    public String getToolTipText(Object o) {
        ExportTreeNode node = (ExportTreeNode) o;

        // DATABASE
        if (node.getParent() == null) {
            // Parentless nodes are databases. For collections the tooltip also names the parent
            // database by its current name.
            return "This database will be imported as '" + node.getName() + "'\n\nClick to rename";
        }
        // COLLECTION
        else {
            return "This collection will be imported as '" + node.getName() + "' in database '"
                    + node.getParent().getName() + "'\n\nClick to rename";
        }
    }

}
