/*
 * Handles a drop-down tool item. A click on the arrow opens the owner's menu below the load item,
 * and a click on the button runs the primary action when saved queries are enabled, otherwise the
 * fallback action.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ToolBar;

class DropDownListener extends SelectionAdapter {

   final ToolBar toolBar;
   final Runnable primaryAction;
   final Runnable fallbackAction;
   final LoadQueryButton owner;

   DropDownListener(LoadQueryButton owner, ToolBar toolBar, Runnable primaryAction, Runnable fallbackAction) {
      this.owner = owner;
      this.toolBar = toolBar;
      this.primaryAction = primaryAction;
      this.fallbackAction = fallbackAction;
   }

   @Override
   public void widgetSelected(SelectionEvent event) {
      if ( event.detail == SWT.ARROW) {
         Rectangle b = owner.loadItem.getBounds();
         // The menu's top-left corner goes at the item's bottom-left corner, converted to screen
         // coordinates.
         Point p = new Point(b.x, b.y + b.height);
         p = toolBar.toDisplay(p);
         owner.menu.setLocation(p.x, p.y);
         owner.menu.setVisible(true);
      } else if (owner.savedQueriesEnabled
            && primaryAction != null) {
         primaryAction.run();
      } else if( fallbackAction != null ){
         fallbackAction.run();
      }
   }
}
