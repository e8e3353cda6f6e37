/*
 * Opens an SQL query from the shell menu, passing "shellMenu" as the argument to openSqlQuery.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShellMenuListener extends SelectionAdapter {

   final ShellMenuBar owner;

   ShellMenuListener( ShellMenuBar owner ) {
       this.owner = owner;
   }

   @Override
   public void widgetSelected( SelectionEvent e ) {
       owner.appWindow.openSqlQuery( "shellMenu" );
   }
}
