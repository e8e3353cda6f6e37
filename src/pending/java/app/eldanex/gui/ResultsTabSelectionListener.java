package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Switches its tool to the results tab whenever the tab is selected.
 */
class ResultsTabSelectionListener extends SelectionAdapter {
    final ActivatableTool owner;

    ResultsTabSelectionListener(final ActivatableTool owner0) {
        super();
        owner = owner0;
        return;
    }

    /**
     * {@inheritDoc}.
     * <p/>
     * This method is called when the selection of the widget has been changed.
     */
    @Override
    public void widgetSelected(final SelectionEvent e) {
        // The active tab is set before refresh so the refresh sees the new tab.
        owner.activeTab = t3.utils.gui.FocusTarget.RESULTS_TAB;
        owner.refresh();
    }
}
