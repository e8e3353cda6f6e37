/*
 * Handles a view-menu selection by activating the tab the owner reports as active. It looks that
 * tab up through appWindow.getTabOf as an ActivatableTool, then as an ActivatableWidget
 * (activating its getActivatable()), then as an ActivatableTool again, then as an
 * AggregationEditor. The first match is activated and the rest are skipped; when nothing matches,
 * nothing happens.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.query.AggregationEditor;
import app.eldanex.gui.ActivatableTool;
import t3.eldanex.gui.querybuilder.ActivatableWidget;

class FocusTabSelectionListener extends SelectionAdapter {
    final ViewMenu owner;

    FocusTabSelectionListener(ViewMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Each lookup reads the active tab afresh from the owner's supplier.
        ActivatableTool activatable = this.owner.appWindow
                .getTabOf(this.owner.activeTabSupplier.get(), ActivatableTool.class);
        if (activatable != null) {
            activatable.activate();
            return;
        }

        ActivatableWidget awidget = this.owner.appWindow
                .getTabOf(this.owner.activeTabSupplier.get(), ActivatableWidget.class);
        if (awidget != null) {
            awidget.getActivatable().activate();
            return;
        }

        ActivatableTool aview = this.owner.appWindow
                .getTabOf(this.owner.activeTabSupplier.get(), ActivatableTool.class);
        if (aview != null) {
            aview.activate();
            return;
        }

        AggregationEditor aeditor = this.owner.appWindow
                .getTabOf(this.owner.activeTabSupplier.get(), AggregationEditor.class);
        if (aeditor != null) {
            aeditor.activate();
        }
    }
}
