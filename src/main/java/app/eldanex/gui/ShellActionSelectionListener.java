/*
 * Opens the aggregation editor through the owner's AppWindow on selection, passing "shellMenu" as
 * the source.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShellActionSelectionListener extends SelectionAdapter {
    final ShellMenuBar owner;

    ShellActionSelectionListener(ShellMenuBar owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.owner.appWindow.openAggregationEditor("shellMenu");
    }
}
