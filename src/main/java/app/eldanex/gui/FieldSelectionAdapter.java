package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.dialogs.SavePromptDialog;

/**
 * File > Save file: saves the active tab of the owner's tabs to its file.
 */
class FieldSelectionAdapter extends SelectionAdapter {

    final ShellMenuBar owner;

    FieldSelectionAdapter(ShellMenuBar owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        SavePromptDialog.saveFile(owner.connection.getActiveTabContent());
    }
}
