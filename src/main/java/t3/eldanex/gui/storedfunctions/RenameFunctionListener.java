/*
 * Handles a rename command from the function manager panel: with the list enabled it renames the
 * one selected entry, and otherwise it tells the user that exactly one entry must be selected.
 */
package t3.eldanex.gui.storedfunctions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.connection.MessageDialogs;

class RenameFunctionListener extends SelectionAdapter {

    final FunctionManagerPanel panel;

    RenameFunctionListener(FunctionManagerPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        super.widgetSelected(event);
        // When the list is disabled the click does nothing and shows no message.
        if (panel.functionList.isEnabled()) {
            if (panel.functionList.getSelectionCount() > 1) {
                MessageDialogs.showInfo(
                    panel.getShell(),
                    "Rename function",
                    "Please select only one function to rename."
                );
            } else if (panel.functionList.getSelectionCount() == 1) {
                // The selection count is exactly one here, so index 0 is the only selected entry.
                panel.renameFunction(panel.functionList.getSelection()[0]);
            } else {
                MessageDialogs.showInfo(
                    panel.getShell(),
                    "Rename function",
                    "Please select the function you would like to rename."
                );
            }
        }
    }
}
