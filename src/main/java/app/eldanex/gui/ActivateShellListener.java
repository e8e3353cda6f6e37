/*
 * Selection listener that opens the preferences dialog. The dialog's parent is the shell of
 * whatever tab-folder context the owning edit-menu controller returns at click time.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.panels.PreferencesDialogLauncher;

class ActivateShellListener extends SelectionAdapter {
    final EditMenuController owner;

    ActivateShellListener(EditMenuController owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        PreferencesDialogLauncher.openPreferences(owner.getContext().getShell());
    }
}
