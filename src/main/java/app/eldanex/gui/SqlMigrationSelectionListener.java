/*
 * Opens a pop-up menu under the SQL Migration toolbar item with a SQL-to-Mongo and a Mongo-to-SQL
 * entry. Each entry gets its own listener, constructed with this object. A new menu is built on
 * every selection.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.ToolId;
import t3.utils.gui.ActionMenuItem;

/**
 * The toolbar's SQL Migration drop-down: shows the two migration directions below the item.
 */
class SqlMigrationSelectionListener extends SelectionAdapter {
	final ToolItem toolItem;
	final ToolBar toolBar;

	SqlMigrationSelectionListener(ToolItem toolItem, ToolBar toolBar) {
		this.toolItem = toolItem;
		this.toolBar = toolBar;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		GlobalToolBar.hideTooltip();
		Menu menu = new Menu(toolBar.getShell(), SWT.POP_UP);
		ActionMenuItem sqlToMongo = new ActionMenuItem(menu, SWT.PUSH);
		sqlToMongo.setText(ToolId.SQLTOMONGO.getName());
		sqlToMongo.addSelectionListener(new SqlToMongoToolbarListener(this));
		ActionMenuItem mongoToSql = new ActionMenuItem(menu, SWT.PUSH);
		mongoToSql.setText(ToolId.MONGOTOSQL.getName());
		mongoToSql.addSelectionListener(new MigrationToolbarListener(this));
		// The menu's top-left is the item's left edge and the item's height plus MENU_Y_OFFSET, in
		// toolbar coordinates. toDisplay converts that point because setLocation expects display
		// coordinates.
		Rectangle bounds = toolItem.getBounds();
		menu.setLocation(toolBar.toDisplay(bounds.x, bounds.height + GlobalToolBar.MENU_Y_OFFSET));
		menu.setVisible(true);
	}
}
