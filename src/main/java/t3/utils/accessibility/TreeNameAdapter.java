/*
 * Adds a type prefix to the accessible names of tree items. The child ID is treated as an item's
 * native handle, the matching TreeItem is looked up, and the class of that item's data chooses the
 * prefix.
 */
package t3.utils.accessibility;

import java.util.Map;

import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

class TreeNameAdapter extends AccessibleAdapter {
    final Tree tree;
    final Map typeNames;
    
    TreeNameAdapter(Tree tree, Map typeNames) {
        this.tree = tree;
        this.typeNames = typeNames;
    }
    
    @Override
    public void getName(AccessibleEvent e) {
        int nativeHandle = e.childID;

        Logger.warn("getName() for children called with control " + tree + " e:" + e);

        TreeItem item = AccessibilityUtil.findTreeItem(tree, nativeHandle);

        if (item != null) {
            Object o = item.getData();
            String dataString = null;
            if (o != null) {
                dataString = (String)typeNames.get(o.getClass());
            }
            Logger.warn("getName() for child with native handle " + nativeHandle + ": " + item + ", dataString: " + dataString);
            // Prepends the prefix to the name already in e.result, so data of class DatabaseNode
            // with the result "sales" gives "Database_sales"; unmapped or null data adds no
            // prefix.
            e.result = ((dataString != null ? dataString + "_" : "") + e.result);
        } else {
            Logger.warn("getName() called with unknown native handle: " + nativeHandle);
        }
    }
}
