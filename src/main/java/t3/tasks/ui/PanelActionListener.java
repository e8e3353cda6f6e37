/*
 * Adapts a widget selection to the tasks panel's performPanelAction call; the event object is not
 * read, so every selection triggers the same action.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PanelActionListener extends SelectionAdapter {

    final LocalTasksPanel panel;

    PanelActionListener(LocalTasksPanel localTasksPanel) {
        panel = localTasksPanel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        panel.performPanelAction();

    }

}
