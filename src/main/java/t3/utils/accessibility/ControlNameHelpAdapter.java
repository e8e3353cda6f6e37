/*
 * Supplies a fixed accessible name and, as help, the control's current tooltip text, both only for
 * the control itself (childID -1).
 */
package t3.utils.accessibility;

import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.widgets.Control;
import org.pmw.tinylog.Logger;

class ControlNameHelpAdapter extends AccessibleAdapter {
    final Control control;
    final String name;
    
    ControlNameHelpAdapter(Control control, String name) {
        this.control = control;
        this.name = name;
    }
    
    @Override
    public void getName(AccessibleEvent e) {
        Logger.warn("getName() called with control " + control + " and name " + name);
        Logger.warn("ChildID: " + e.childID);
        
        if (e.childID == -1) {
            e.result = name;
        }
    }

    @Override
    public void getHelp(AccessibleEvent e) {
        Logger.warn("getHelp() called with control " + control + " and name " + name);
        Logger.warn("ChildID: " + e.childID);
        
        if (e.childID == -1) {
            // Read on every query, so tooltip changes made after attaching are reflected; a
            // control without a tooltip yields null help.
            e.result = control.getToolTipText();
        }
    }
}
