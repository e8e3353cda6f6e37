/*
 * Answers accessible-name queries for the children of a tab folder or toolbar. It turns the child
 * index into a key with keyFunction and looks that key up in a names map it shares with the
 * caller.
 */
package t3.utils.accessibility;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.widgets.Control;
import org.pmw.tinylog.Logger;

class ChildNameAdapter extends AccessibleAdapter {
    final Control control;
    final Supplier countSupplier;
    final Function keyFunction;
    final Map names;

    ChildNameAdapter(Control control, Supplier countSupplier, Function keyFunction, Map names) {
        this.control = control;
        this.countSupplier = countSupplier;
        this.keyFunction = keyFunction;
        this.names = names;
    }

    @Override
    public void getName(AccessibleEvent e) {
        int childId = e.childID;
        
        Logger.warn("getName() for children called with control " + control);
        Logger.warn("ChildID: " + childId);
        
        // Only indexes in [0, count) are handled, so childID -1 for the control itself or an
        // out-of-range ID leaves e.result unchanged. With 3 items, childID 1 calls keyFunction(1)
        // and uses names.get(key) if that entry is present.
        if (childId >= 0 && childId < (Integer)countSupplier.get()) {
            Object key = keyFunction.apply(childId);
            if (key != null && names.containsKey(key)) {
                String name = (String)names.get(key);
                e.result = name;
                Logger.warn("Found accessibility name '" + name + "' for key '" + key + "'");
            } else {
                Logger.warn("No accessibility name found for childId " + childId + " with key '" + key + "'");
            }
        }
    }
}
