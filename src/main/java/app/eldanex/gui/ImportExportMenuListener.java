/*
 * Opens a drop-down menu under a toolbar item with export, import and the two SQL migration
 * actions. A fresh Menu is built on the toolbar for every selection, and each entry runs against
 * the shared GlobalToolBar.appWindow.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;

import t3.tasks.ui.TaskType;

class ImportExportMenuListener extends SelectionAdapter {

   final ToolItem toolItem;
   final GlobalToolBarController menuHost ;

   ImportExportMenuListener(GlobalToolBarController menuHost, ToolItem toolItem) {
      this.menuHost = menuHost;
      this.toolItem = toolItem;
   }

   @Override
   public void widgetSelected( SelectionEvent e ) {
      // The menu is rebuilt on every click, so its entries always call the current
      // GlobalToolBar.appWindow.
      Menu menu = new Menu( menuHost.toolBar );
      menuHost.addMenuItem( menu, "Export", () -> GlobalToolBar.appWindow.openExport() );
      menuHost.addMenuItem( menu, "Import", () -> GlobalToolBar.appWindow.openImport() );
      menuHost.addMenuItem(menu, "SQL > MongoDB Migration", () -> GlobalToolBar.appWindow.runOperationOnActive( TaskType.MIGRATION_FROM_SQL));
      menuHost.addMenuItem(menu, "MongoDB > SQL Migration", () -> GlobalToolBar.appWindow.runOperationOnActive( TaskType.MIGRATION_TO_SQL));

      Rectangle rect = toolItem.getBounds();
      // The menu is placed at the tool item's x and just below it, at its height plus
      // MENU_Y_OFFSET, converted to screen coordinates.
      menu.setLocation( menuHost.toolBar.toDisplay( rect.x, rect.height + GlobalToolBar.MENU_Y_OFFSET ) );
      menu.setVisible( true );
   }
}
