/*
 * On selection, refreshes the view and then pops up the dropdown menu just below the view options
 * toolbar.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;

class MenuDropdownListener extends SelectionAdapter {
	final Menu menu;
	final DocsPanel view;

	MenuDropdownListener(DocsPanel view, Menu dropdown_menu) {
		this.view = view;
		this.menu = dropdown_menu;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		this.view.refreshView();
		// Control bounds are relative to the parent, so the point below the toolbar's bottom-left
		// corner is mapped to display coordinates through pagingPanel, which Menu.setLocation
		// expects.
		Rectangle displayBounds = this.view.viewOptionsToolBar.getBounds();
		Point location = 
				new Point(displayBounds.x, displayBounds.y + displayBounds.height);
		Point myLocation = this.view.pagingPanel.toDisplay(location);
		this.menu.setLocation(myLocation.x, myLocation.y);
		this.menu.setVisible(true);
	}

}
