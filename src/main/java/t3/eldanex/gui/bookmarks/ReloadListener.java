/*
 * Selection listener that reloads the given QueryManager by calling refreshContent on each widget
 * selection.
 */
package t3.eldanex.gui.bookmarks;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.querymanager.QueryManager;

public class ReloadListener extends SelectionAdapter
{
	final QueryManager host;

	public ReloadListener(QueryManager host) {
		this.host = host;
	}
	/**
	 * Reloads the bookmarks of the host panel.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		host.refreshContent();
	}
}
