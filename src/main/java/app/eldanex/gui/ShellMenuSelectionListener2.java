package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens a text tab for the connection's selected item when the shell menu entry is chosen.
 */
class ShellMenuSelectionListener2 extends SelectionAdapter {
    final ShellMenuBar owner;

    ShellMenuSelectionListener2(ShellMenuBar owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.owner.appWindow.openIntelliShell("shellMenu");
    }
}
