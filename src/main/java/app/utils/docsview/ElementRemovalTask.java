/*
 * Finishes an element removal on the view. Unless the view is disposed, a failed task is reported
 * under key; otherwise the element at the parsed index is removed, marked changed and announced.
 * The status is cleared in both cases.
 */
package app.utils.docsview;

import t3.utils.document.DocumentElement;
import t3.utils.tasks.base.AbstractTask;

class ElementRemovalTask extends AbstractTask {
	final DocsController owner;
	final DocumentsViewCallback view;
	final String key;
	final String indexText;
	final DocumentElement element;

	ElementRemovalTask(DocsController owner, DocumentsViewCallback view, String key, String indexText,
		DocumentElement element) {
		this.owner = owner;
		this.view = view;
		this.key = key;
		this.indexText = indexText;
		this.element = element;
	}

	@Override
	public void run() {
		if (view.isDisposed()) {
			return;
		}
		if (isFailed()) {
			view.reportError(key, getError());
		} else {
			// A non-numeric indexText throws NumberFormatException here, before clearStatus runs.
			int index = Integer.parseInt(indexText);
			element.removeAt(index);
			element.markChanged();
			view.onDocumentEvent(element, ChangeKind.ELEMENT_REMOVED);
		}
		view.clearStatus();
	}
}
