/*
 * SWT selection handler that, when the widget is selected, has the owning menu bar's app window
 * event hub open the server status for the stored ServerEntry.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.connman.model.ServerEntry;

class CloseConnectionListener extends SelectionAdapter {
   final ServerEntry connection;
   final ShellMenuBar owner;

   CloseConnectionListener(ShellMenuBar owner, ServerEntry connection) {
      this.owner = owner;
      this.connection = connection;
   }

   @Override
   public void widgetSelected(SelectionEvent event) {
      this.owner.appWindow.getEventHub().openServerStatus(this.connection);
   }
}
