/*
 * Exposes a label's text as its accessible value, read from the label on each query for the label
 * itself (childID -1), so it follows later text changes.
 */
package t3.utils.accessibility;

import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

class LabelValueAdapter extends AccessibleControlAdapter {
    final Label label;
    
    LabelValueAdapter(Label label) {
        this.label = label;
    }

    @Override
    public void getValue(AccessibleControlEvent e) {
        if (e.childID == -1) {
            String value = label.getText();
            Logger.warn("getValue() called for control " + label + " and text " + value);
            e.result = value;
        }
    }
}
