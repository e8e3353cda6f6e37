package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.views.folder.AbstractDocumentFolderEditor;

class ClearFilterListener extends SelectionAdapter {
    final ViewMenu owner;

    ClearFilterListener(final ViewMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent arg) {
        // Assumes the active tab is a document folder editor; another type throws
        // ClassCastException.
        final AbstractDocumentFolderEditor editor = (AbstractDocumentFolderEditor) owner.activeTabSupplier.get();
        final t3.utils.views.folder.TabItem docsPanel = editor.getActiveTabItem();
        // With no active tab item there is no filter to clear.
        if (null != docsPanel) {
            docsPanel.setFilterEnabled(false);
        }
    }
}
