/*
 * Finishes an asynchronous task for a documents view and does nothing once the view is disposed.
 * If the task holds a value, it is cast to Throwable and reported under the key. The status is
 * then cleared and the node's attribute is announced as changed.
 */
package app.utils.docsview;

import t3.utils.document.DocumentNode;
import t3.utils.tasks.base.AbstractTask;

class ApplyAction extends AbstractTask {
	final String key;
	final DocumentNode node;
	final DocsController owner;
	final DocumentsViewCallback view;

	ApplyAction(DocsController controller, DocumentsViewCallback view, String key, DocumentNode node) {
		this.owner = controller;
		this.view = view;
		this.key = key;
		this.node = node;
	}

	@Override
	public void run() {
		if (view.isDisposed())
			return;
		if (hasValue()) {
			view.reportError(key, (Throwable) currentValue());
			view.clearStatus();
			view.onFieldChanged(node.getAttribute());
		} else
			view.clearStatus();
	}
}
