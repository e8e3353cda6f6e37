/*
 * JFace action that activates the application's main shell and then opens the preferences dialog
 * on it.
 */
package app.eldanex.gui;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.panels.PreferencesDialogLauncher;

class OpenPreferencesAction extends Action {

    final ShellMenuBar owner;

    OpenPreferencesAction(ShellMenuBar owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Shell shell = AppWindow.getShell();
        shell.setActive();
        PreferencesDialogLauncher.openPreferences(shell);
    }
}
