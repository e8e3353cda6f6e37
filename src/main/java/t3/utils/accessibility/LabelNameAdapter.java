/*
 * Gives a label a fixed accessible name, set only for the label itself (childID -1), and logs each
 * such query.
 */
package t3.utils.accessibility;

import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

class LabelNameAdapter extends AccessibleAdapter {
    final Label label;
    final String name;
    
    LabelNameAdapter(Label label, String name) {
        this.label = label;
        this.name = name;
    }

    @Override
    public void getName(AccessibleEvent e) {
        if (e.childID == -1) {
            Logger.warn("getName() called for control " + label + " and name " + name);
            e.result = name;
        }
    }
}
