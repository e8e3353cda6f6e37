package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.connlist.InfoLabelItem;

/**
 * "Open GridFS View": opens the GridFS tab of the bucket selected in the connection tree.
 */
class ExecuteSelectionAdapter extends SelectionAdapter {
    final MainMenuBuilder host;

    ExecuteSelectionAdapter(MainMenuBuilder menuActions) {
        this.host = menuActions;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Resolves the selection on each click, so the bucket selected now is opened.
        if (this.host.view.getFirstSelected() instanceof InfoLabelItem bucket) {
            this.host.appWindow.getTreeHelper().openGridFsTab(bucket.getConnection(), bucket.getDatabaseName(),
                    bucket.getName());
        }
    }
}
