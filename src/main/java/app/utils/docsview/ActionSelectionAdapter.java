/*
 * Adapts SWT selection events for a LiveCollectionView: each widgetSelected call is passed on to
 * the view's handleSelection.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Forwards widget selection events to the view handler.
 */
class ActionSelectionAdapter extends SelectionAdapter {

	final LiveCollectionView handler;

	ActionSelectionAdapter(LiveCollectionView handler) {
		this.handler = handler;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		handler.handleSelection();
	}
}
