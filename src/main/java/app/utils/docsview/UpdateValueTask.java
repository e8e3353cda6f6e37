/*
 * Completes a value update, unless the view has been disposed. On failure it reports the error
 * under key; on success it shows how many documents changed. Both paths then clear the status and
 * refresh the view.
 */
package app.utils.docsview;

import t3.utils.tasks.base.AbstractTask;

class UpdateValueTask extends AbstractTask {

    final DocumentsViewCallback view;
    final String key;
    final String fieldName;
    final DocsController owner;

    UpdateValueTask(DocsController owner, final DocumentsViewCallback view, final String key,
                    final String fieldName) {
        super();
        this.owner = owner;
        this.view = view;
        this.key = key;
        this.fieldName = fieldName;
    }

    @Override
    public void run() {
        if (view.isDisposed()) {
            return;
        }
        if (hasFailed()) {
            view.showFailure(key, getError());
            view.clearStatus();
            view.refresh();
        } else {
            // The singular form is used only for a count of exactly 1; 0 gives "in 0 documents."
            final String message =
                    "Value updated for " + this.fieldName + " in " + affectedCount
                            + (affectedCount == 1L ? " document." : " documents.");
            view.showMessage(key, message);
            view.clearStatus();
            view.refresh();
        }
    }

}
