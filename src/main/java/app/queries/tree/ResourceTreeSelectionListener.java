package app.queries.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** Keeps the resource tree's selection state up to date and tells its owner of each change. */
class ResourceTreeSelectionListener extends SelectionAdapter {

	final ResourceTreeView view;
	final Runnable callback;

	ResourceTreeSelectionListener(ResourceTreeView view, Runnable callback) {
		this.view = view;
		this.callback = callback;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Selection state is updated before the callback runs, so the callback sees the new
		// selection. The callback may be null.
		view.updateSelection();
		if (callback != null) {
			callback.run();
		}
	}
}
