/*
 * Completion callback for a query refresh. It stops early if the panel is disposed or the request
 * handle is no longer current, so stale results are dropped. Otherwise it reports any failure, may
 * show the first message, delivers the result, clears the status and runs the optional follow-up.
 */
package app.utils.docsview;

class RefreshTask extends t3.utils.tasks.base.AbstractTask {
	RefreshTask(DocsController view, DocumentsViewCallback panel, RequestHandle node, String[] messages, boolean showError, app.utils.DocumentQueryResult listener, Runnable onDone) {
		this.view = view;
		this.panel = panel;
		this.node = node;
		this.messages = messages;
		this.showError = showError;
		this.listener = listener;
		this.onDone = onDone;
	}

	final DocsController view;
	final DocumentsViewCallback panel;
	final RequestHandle node;
	final String[] messages;
	final boolean showError;
	final app.utils.DocumentQueryResult listener;
	final Runnable onDone;


	@Override public void run() {
		if (panel.isDisposed()) return;

		if (! panel.isCurrent(node)) return;

		if (hasFailed()) panel.reportError("Task Monitor", failure());
		// Only the first array slot is read, and only when showError is set; a null slot shows
		// nothing.
		if ((messages[0] != null) && showError) panel.showMessage("Task Monitor", messages[0]);
		panel.onQueryResult(listener, true);
		panel.clearStatus();
		if (onDone != null) onDone.run();
	}
}
