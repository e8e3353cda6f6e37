/*
 * Receives page-query outcomes and forwards each one to the documents view through
 * asyncExecOnUiThread. Inside the UI task, every handler checks that its request handle is still
 * the view's current one, so answers to superseded queries are dropped. Completion stamps the
 * result with the request, delivers it with the refresh flag and clears the status. Abort resets
 * the view. Failure also skips a disposed view before reporting the error.
 */
package app.utils.docsview;

import org.pmw.tinylog.Logger;

import app.utils.DocumentQueryResult;
import t3.utils.hex.paging.PageResultListener;

class QueryCallback implements PageResultListener {
	final DocsController owner;
	final DocumentsViewCallback view;
	final RequestHandle query;
	final boolean refresh;

	QueryCallback(DocsController controller, DocumentsViewCallback view, RequestHandle query, boolean refresh) {
		this.owner = controller;
		this.view = view;
		this.query = query;
		this.refresh = refresh;
	}

	@Override
	public void onComplete(DocumentQueryResult result) {
		DocumentsViewCallback view = this.view;
		DocumentsViewCallback currentView = this.view;
		RequestHandle request = query;
		boolean isRefreshing = refresh;
		view.asyncExecOnUiThread(() -> {
			if (!currentView.isCurrent(request))
				return;
			result.setRequest(request);
			currentView.onQueryResult(result, isRefreshing);
			currentView.clearStatus();
		});
	}

	@Override
	public void onAbort(DocumentQueryResult result) {
		DocumentsViewCallback view = this.view;
		DocumentsViewCallback currentView = this.view;
		RequestHandle request = query;
		view.asyncExecOnUiThread(() -> {
			// The abort is logged even when the request is no longer current.
			Logger.debug("Query aborted");
			if (!currentView.isCurrent(request))
				return;
			currentView.resetView(result);
		});
	}

	@Override
	public void onFailure(DocumentQueryResult result, Throwable error) {
		DocumentsViewCallback view = this.view;
		DocumentsViewCallback currentView = this.view;
		RequestHandle request = query;
		view.asyncExecOnUiThread(() -> {
			if (currentView.isDisposed())
				return;
			if (!currentView.isCurrent(request))
				return;
			currentView.onQueryError(result, error);
		});
	}
}
