/*
 * Reacts to a button press by applying the editor held in the shared MaskingRuleEditor, then
 * refreshing its viewer so it shows the applied change.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ButtonSelectionListener extends SelectionAdapter {

    final MaskingRuleEditor context;

    ButtonSelectionListener(MaskingRuleEditor context) {
        this.context = context;
    }
    @Override
    public void widgetSelected(SelectionEvent event) {

        // Apply has to run before refresh, or the viewer would redraw the state from before the
        // edit.
        context.editor.apply();
        context.viewer.refresh();
    }
}
