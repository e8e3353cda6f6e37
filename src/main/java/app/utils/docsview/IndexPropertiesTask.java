/*
 * Completion callback for property indexing: if the panel is still live and the task failed, it
 * reports the error and clears the status; on success it does nothing.
 */
package app.utils.docsview;

class IndexPropertiesTask extends t3.utils.tasks.base.AbstractTask {
	IndexPropertiesTask(DocsController view, DocumentsViewCallback panel) {
		this.view = view;
		this.panel = panel;
	}

	final DocsController view;
	final DocumentsViewCallback panel;


	@Override public void run() {
		if (panel.isDisposed()) return;

		if (hasFailed()) {
			panel.reportError("Index Properties", failure());
			panel.clearStatus();
		}
	}
}
