/*
 * On selection, makes the index hint panel recompute its hint value, refresh its editors and then
 * fire its change notification, so the value is updated before anything is notified.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PanelSelectionListener extends SelectionAdapter {
    final IndexHintComposite2 panel;

    PanelSelectionListener(IndexHintComposite2 panel) {
        super();
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        panel.computeHintValue();
        panel.refreshEditors();
        panel.fireChanged();
    }
}
