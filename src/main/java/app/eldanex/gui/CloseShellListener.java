/*
 * Selection listener that closes the application shell from AppWindow.getShell() whenever its
 * widget is selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CloseShellListener extends SelectionAdapter {

    final ShellMenuBar owner;
    
    CloseShellListener(ShellMenuBar owner) {
        this.owner = owner;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) {
        AppWindow.getShell().close();
    }
    
}
