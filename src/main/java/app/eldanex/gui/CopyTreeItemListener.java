package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Copies the item selected in the connection tree (Database > Copy).
 */
class CopyTreeItemListener extends SelectionAdapter {
    final DatabaseMenuBuilder actions;

    CopyTreeItemListener(DatabaseMenuBuilder actions) {
        this.actions = actions;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // The menu item holds no selection of its own; the request is handed to the tree view's
        // drag handler.
        actions.appWindow.getTreeView().dragHandler.onCopyRequested();
    }
}
