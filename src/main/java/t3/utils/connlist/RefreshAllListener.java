package t3.utils.connlist;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The header's refresh button: reloads the tree's content.
 */
class RefreshAllListener extends SelectionAdapter {
	final TreeViewerHolder holder;

	RefreshAllListener(TreeViewerHolder holder) {
		this.holder = holder;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Runs on the UI thread, as SWT selection events do.
		holder.updateContent();
	}
}
