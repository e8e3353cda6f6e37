package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.CTabUtils;
import t3.utils.swt.tabs.TabItem;

/**
 * View > Close Tab: closes the active tab, asking first when it holds unsaved changes (the
 * No Prompt item is {@link ShellHolderSelectionListener}).
 */
class ClearFilterListener extends SelectionAdapter {
    final ViewMenu owner;

    ClearFilterListener(final ViewMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent arg) {
        final TabItem tabItem = owner.activeTabSupplier.get().getSelectedItem();
        // With no tab open there is nothing to close.
        if (null != tabItem) {
            CTabUtils.closeTab(tabItem);
        }
    }
}
