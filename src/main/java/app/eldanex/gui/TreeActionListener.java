/*
 * Selection listener that opens the status charts through the event hub of the app window reached
 * via the given menu bar.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TreeActionListener extends SelectionAdapter
{
	final ShellMenuBar treeView;

	TreeActionListener(ShellMenuBar treeView) {
		this.treeView = treeView;
	}

	@Override
	public void widgetSelected(SelectionEvent event)
	{
		treeView.appWindow.getEventHub().openStatusCharts();
	}
}
