/*
 * Completes a field update, unless the view has been disposed. On failure it reports the error
 * under key, clears the status and refreshes the view. On success a value update shows a count
 * message and refreshes. Any other update clears the status and reports the document's attribute
 * through onFieldChanged, without a full refresh.
 */
package app.utils.docsview;

import t3.utils.document.DocumentNode;
import t3.utils.tasks.base.AbstractTask;

class UpdateFieldTask extends AbstractTask {

    final DocumentsViewCallback view;
    final String key;
    final boolean valueUpdate;
    final String fieldName;
    final DocumentNode document;
    final DocsController owner;

    UpdateFieldTask(DocsController owner, final DocumentsViewCallback view, final String key,
                    final boolean valueUpdate, final String fieldName,
                    final DocumentNode document) {
        super();
        this.owner = owner;
        this.view = view;
        this.key = key;
        this.valueUpdate = valueUpdate;
        this.fieldName = fieldName;
        this.document = document;
    }

    @Override
    public void run() {
        if (this.view.isDisposed()) {
            return;
        }
        // On failure the whole view is refreshed, so what it shows is reloaded.
        if (hasFailed()) {
            this.view.showFailure(
                    key, getError());
            this.view.clearStatus();
            this.view.refresh();
        } else {
            if (this.valueUpdate) {
                // affectedCount is inherited from AbstractTask. With fieldName "age" and a count
                // of 1, this reads "Value updated for age in 1 document."; with 3 it ends "in 3
                // documents."
                final String message =
                        "Value updated for " + this.fieldName + " in " + affectedCount
                                + (affectedCount == 1L ? " document." : " documents.");
                this.view.showMessage(key, message);
                this.view.clearStatus();
                this.view.refresh();
            } else {
                // The status is cleared before onFieldChanged, so the view is no longer busy when
                // it updates that one field.
                this.view.clearStatus();
                this.view.onFieldChanged(this.document.getAttribute());
            }
        }
    }

}
