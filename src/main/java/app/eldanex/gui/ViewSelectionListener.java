/*
 * Opens the tab's content in the editor and sets focus to the top-level tab, then opens the
 * document view only if the features allow JSON view.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ViewSelectionListener extends SelectionAdapter {
    final ViewTab owner;

    ViewSelectionListener(final ViewTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {
        owner.openInEditor();
        owner.focusTarget = t3.utils.gui.FocusTarget.TOP_LEVEL_TAB;
        // openInEditor has already run even when this message is shown.
        if (!owner.getFeatures().isViewJson()) {
          t3.utils.gui.connection.MessageDialogs.showInfo(owner.getShell(), "View", "Please select the specific document to view.");
            return;
        }
        owner.openDocumentView();
    }
}
