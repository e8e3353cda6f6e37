/*
 * Completion step for a field value update. It reports the error, clears the status and refreshes
 * the view on failure; on success it clears the status and passes the field's document to the
 * view.
 */
package app.utils.docsview;

import t3.utils.document.DocumentNode;
import t3.utils.tasks.base.AbstractTask;

class FieldValueUpdateTask extends AbstractTask {

  final DocumentsViewCallback view;
  final String title;
  final DocumentNode field;
  final DocsController controller;

  FieldValueUpdateTask(DocsController controller, DocumentsViewCallback view, String title,
      DocumentNode field) {
    this.controller = controller;
    this.view = view;
    this.title = title;
    this.field = field;
  }

  @Override
  public void run() {
    // Returns early once the view is disposed, since every later step calls into it.
    if (view.isDisposed()) {
      return;
    }

    if (hasFailed()) {
      view.reportError(title, getError());
      view.clearStatus();
      view.refresh();
    } else {
      view.clearStatus();
      view.onFieldChanged(field.getDocument());
    }

  }
}
