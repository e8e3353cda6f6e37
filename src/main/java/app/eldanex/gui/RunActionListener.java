/*
 * SWT selection handler that forwards each widget selection to runAction on the stored
 * ConnectionTreeBase, ignoring the event.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunActionListener extends SelectionAdapter {
   final ConnectionTreeBase target;

   RunActionListener(ConnectionTreeBase client) {
      this.target = client;
   }

   @Override
   public void widgetSelected(SelectionEvent event) {
      this.target.runAction();
   }
}
