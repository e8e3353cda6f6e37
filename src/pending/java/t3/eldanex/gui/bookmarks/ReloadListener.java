package t3.eldanex.gui.bookmarks;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Reloads the host panel when selected.
 */
class ReloadListener extends SelectionAdapter
{
	final QueryManagerPanel host;

	ReloadListener(QueryManagerPanel host) {
		this.host = host;
	}
	/**
	 * Reloads the bookmarks of the host panel.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		host.reload();
	}
}
