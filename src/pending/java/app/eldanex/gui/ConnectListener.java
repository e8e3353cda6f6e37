/*
 * Calls connect on the given target whenever the widget is selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ConnectListener extends SelectionAdapter {

   final ActionTarget connector;

   ConnectListener( ActionTarget connector ) {
      this.connector = connector;
   }

   @Override
   public void widgetSelected( SelectionEvent e ) {
      connector.connect();
   }
}
