package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Any selection applies the tree view's drag handler.
 */
class ActionSelectionListener2 extends SelectionAdapter {
    final DatabaseMenuBuilder actions;

    ActionSelectionListener2(DatabaseMenuBuilder actions) {
        this.actions = actions;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        actions.appWindow.getTreeView().dragHandler.apply();
    }
}
