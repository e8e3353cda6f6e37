/*
 * Runs the owning entry's action when its menu item is selected, reading the action at event time.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MenuItemActionListener extends SelectionAdapter {

   final MenuItemEntry owner;

   MenuItemActionListener( MenuItemEntry owner ) {
      this.owner = owner;
   }

   @Override
   public void widgetSelected( SelectionEvent e ) {
      owner.action.run();
   }
}
