/*
 * Selection listener for the shell menu bar: choosing its item opens an IntelliShell through the
 * owner's window, passing "shellMenu".
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenIntelliShellListener extends SelectionAdapter {
    final ShellMenuBar owner;

    OpenIntelliShellListener(ShellMenuBar owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.owner.appWindow.openIntelliShell("shellMenu");
    }
}
