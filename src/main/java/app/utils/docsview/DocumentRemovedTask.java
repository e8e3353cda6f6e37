/*
 * Completion callback for a document-removal task; it does nothing once the panel is disposed.
 * After clearing the status it reports any failure. On success it either hands the removed node to
 * the panel or, in show-only mode, shows a count message and refreshes.
 */
package app.utils.docsview;

import t3.utils.document.DocumentNode;

class DocumentRemovedTask extends t3.utils.tasks.base.AbstractTask {
	final DocsController view;
	final String title;
	final boolean showOnly;
	final DocumentNode document;

	DocumentRemovedTask(DocsController view, DocumentsViewCallback panel, String title, boolean showOnly, DocumentNode document) {
		this.view = view;
		this.panel = panel;
		this.title = title;
		this.showOnly = showOnly;
		this.document = document;
	}

	final DocumentsViewCallback panel;


	@Override public void run() {
		if (panel.isDisposed()) return;
		panel.clearStatus();

		if (hasFailed()) {
			panel.reportError(title, failure());
		} else {
			if (! showOnly) {
				panel.onDocumentRemoved(document);
			} else {
				// Only a count of exactly 1 gets the singular; a count of 3 gives "'x' removed
				// from 3 documents." for a node labelled x.
				String message = "'" + document.getLabel() + "' removed from " + affectedCount + ((affectedCount == 1)? " document." : " documents.");
				panel.showMessage(title, message);
				panel.refresh();
			}
		}
	}
}
