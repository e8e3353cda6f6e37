/*
 * Runs the panel's run callback on selection. The field is read at click time, so a callback set
 * or cleared after the listener is attached is honoured, and null does nothing.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunCallbackListener extends SelectionAdapter {
    final PopupHandle panel;

    RunCallbackListener(PopupHandle panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (panel.runCallback != null) {
            panel.runCallback.run();
        }
    }
}
