/*
 * Makes any selection on the widget it is attached to refresh the tasks panel through
 * refreshPanel; the event is not inspected.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PanelRefreshListener extends SelectionAdapter {

    final LocalTasksPanel panel;

    PanelRefreshListener(LocalTasksPanel localTasksPanel) {
        panel = localTasksPanel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        panel.refreshPanel();
    }

}
