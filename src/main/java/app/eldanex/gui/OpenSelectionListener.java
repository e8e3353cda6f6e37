/*
 * Selection listener for the shell menu bar: choosing its item opens a Map-Reduce tab through the
 * window's tree view filter handler.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenSelectionListener extends SelectionAdapter {
    final ShellMenuBar owner;

    OpenSelectionListener(ShellMenuBar owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.appWindow.getTreeView().getFilterHandler().openMapReduce();
    }
}
