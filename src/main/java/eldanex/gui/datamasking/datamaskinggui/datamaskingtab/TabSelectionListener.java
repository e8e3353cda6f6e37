/*
 * When the tab folder selection changes, sets which buttons of the shared TabContext are enabled
 * and then refreshes its toolbar.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** Updates the enabled state of the buttons when the selected tab changes. */
class TabSelectionListener extends SelectionAdapter {

    final TabContext context;

    TabSelectionListener(TabContext context) {
        this.context = context;
    }
    @Override
    public void widgetSelected(SelectionEvent evt) {

        CTabItem selection = context.tabFolder.getSelection();

        // On any other tab, run is enabled and save is disabled, while targetButton keeps its
        // current state.
        boolean otherTabSelected = selection != context.maskingTab;
        context.runButton.setEnabled(otherTabSelected);
        context.saveButton.setEnabled(false);

        // On the masking tab, run and save both require at least one entry and target requires a
        // target to be set. These values overwrite the ones set just above.
        if (selection == context.maskingTab) {

            boolean nodeAvailable = !context.getEntries()
                                                   .isEmpty();
            context.runButton.setEnabled(nodeAvailable);
            context.saveButton.setEnabled(nodeAvailable);

            context.targetButton.setEnabled(context.getTarget() != null);
        }

        // Runs last so the toolbar reflects the button states just set.
        context.refreshToolbar();
    }
}
