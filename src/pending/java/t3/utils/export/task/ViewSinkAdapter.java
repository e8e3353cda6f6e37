/*
 * A SinkHandler for the given tab kind that keeps a TaskRunner; onDocument takes no action.
 */
package t3.utils.export.task;

import t3.utils.transfer.task.model.CancellableTask;
import t3.utils.transfer.task.model.TabKind;

class ViewSinkAdapter extends SinkHandler {

    final TaskRunner runner;

    ViewSinkAdapter(TaskRunner runner, TabKind tabKind) {
        super(tabKind);
        this.runner = runner;
    }

    @Override
    public void onDocument(CancellableTask task) {
    }

}
