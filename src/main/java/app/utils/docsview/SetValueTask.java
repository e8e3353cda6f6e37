/*
 * Completes a set-value attempt much like SetFieldValueTask. On failure it shows an error dialog
 * with no message text, applies the FieldValue model to the document and redraws it. On success it
 * calls onValueSaved. Unless the view is disposed, clearStatus runs last.
 */
package app.utils.docsview;

import t3.utils.document.DocumentNode;
import t3.utils.tasks.base.AbstractTask;

class SetValueTask extends AbstractTask {

    final DocumentsViewCallback view;
    final FieldValue model;
    final DocumentNode document;
    final DocsController owner;

    SetValueTask(DocsController owner, final DocumentsViewCallback view,
                 final FieldValue model, final DocumentNode document) {
        super();
        this.owner = owner;
        this.view = view;
        this.model = model;
        this.document = document;
    }

    @Override
    public void run() {
        if (view.isDisposed()) {
            return;
        }
        if (hasFailed()) {
            this.view.showErrorDialog("Failed to set value", null,
                    getError());
            // The model is applied again so the node no longer shows the value that failed to
            // save.
            this.model.applyTo(document);
            this.view.onDocumentUpdated(document);
        } else {
            this.view.onValueSaved(document);
        }
        this.view.clearStatus();
    }
}
