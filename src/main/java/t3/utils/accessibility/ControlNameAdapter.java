/*
 * Gives a control a fixed accessible name, answering only queries for the control itself (childID
 * -1) and leaving child queries to the platform default.
 */
package t3.utils.accessibility;

import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.widgets.Control;
import org.pmw.tinylog.Logger;

class ControlNameAdapter extends AccessibleAdapter {
    final Control control;
    final String name;
    
    ControlNameAdapter(Control control, String name) {
        this.control = control;
        this.name = name;
    }
    
    @Override
    public void getName(AccessibleEvent e) {
        Logger.warn("getName() called with control " + control + " and name " + name);
        Logger.warn("ChildID: " + e.childID);
        if (e.childID == -1) e.result = name;
    }
}
