/*
 * Completes an attempt to set a field value, unless the view has already been disposed. On failure
 * it reports the error under key, writes the stored value back into the document and redraws it.
 * On success it tells the view the value was saved. Either way the busy status is cleared
 * afterwards.
 */
package app.utils.docsview;

import t3.utils.document.DocumentNode;
import t3.utils.tasks.base.AbstractTask;

class SetFieldValueTask extends AbstractTask {

    final DocumentsViewCallback view;
    final String key;
    final DocumentNode document;
    final String value;
    final DocsController owner;

    SetFieldValueTask(DocsController owner, final DocumentsViewCallback view, final String key,
                      final DocumentNode document, final String value) {
        super();
        this.owner = owner;
        this.view = view;
        this.key = key;
        this.document = document;
        this.value = value;
    }

    @Override
    public void run() {
        // Returning here also skips clearStatus, because a disposed view has nothing left to
        // update.
        if (view.isDisposed()) {
            return;
        }
        if (hasFailed()) {
            view.showFailure(key, getError());
            // Putting the stored value back keeps the node in line with what was saved, after the
            // failed write.
            document.setValue(value);
            view.onDocumentUpdated(document);
        } else {
            this.view.onValueSaved(document);
        }
        this.view.clearStatus();
    }
}
