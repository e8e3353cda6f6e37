/*
 * A results tab that, when selected, records RESULTS_TAB as the focus target on the tool that owns
 * it.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.results.ResultsTabBase;
import t3.eldanex.gui.results.ResultsTabOptions;

class ResultsTab extends ResultsTabBase {
    final ActivatableTool view;

    ResultsTab(ActivatableTool view, Composite parent, int style, SelectionAdapter closeAdapter, ResultsTabOptions options) {
        super(parent, style, closeAdapter, options);
        this.view = view;
    }

    @Override
    public void selectResultsTab() {
        // Writes the owner's field directly; this method selects and redraws nothing.
        this.view.focusTarget = t3.utils.gui.FocusTarget.RESULTS_TAB;
    }
}
