/*
 * Toolbar handler that sets the top-level tab as focus target, then opens the view editor for the
 * tab's connection, database and view info through the tree helper.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EditViewToolbarListener extends SelectionAdapter {
    final ViewTab owner;

    EditViewToolbarListener(final ViewTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {
        owner.focusTarget = t3.utils.gui.FocusTarget.TOP_LEVEL_TAB;
        owner.getAppWindow().getTreeHelper().editView(owner.getConnection(), 
                owner.database, 
                owner.viewInfo);
    }
}
