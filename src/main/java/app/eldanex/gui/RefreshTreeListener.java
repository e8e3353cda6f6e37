/*
 * Forwards each menu selection to noOp on the selection tracker of the owning
 * AliasNoteMenuBuilder's main controller.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshTreeListener extends SelectionAdapter {
    final AliasNoteMenuBuilder owner;

    RefreshTreeListener(AliasNoteMenuBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.owner.mainController.selectionTracker.noOp();
    }
}
