package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.dialogs.SavePromptDialog;

/**
 * Opens the save prompt for the owner's connection when selected.
 */
class FieldSelectionAdapter extends SelectionAdapter {

    final ShellMenuBar owner;

    FieldSelectionAdapter(ShellMenuBar owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        SavePromptDialog.open(owner.connection);
    }
}
