/*
 * Mouse listener that calls the owner's minimizeTaskBar on every double-click; other mouse events
 * do nothing.
 */
package t3.eldanex.gui.bookmarks;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class DoubleClickOpenListener extends MouseAdapter
{
	final ConnectionCapabilities owner;

	DoubleClickOpenListener(ConnectionCapabilities owner) {
		super();
		this.owner = owner;
	}
	@Override
	public void mouseDoubleClick(MouseEvent e) {
		owner.minimizeTaskBar();
	}
}
