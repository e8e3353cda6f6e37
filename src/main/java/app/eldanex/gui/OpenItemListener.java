/*
 * On selection, runs the stored TaskType through the owner's app window. The owner's connection
 * info is read when the widget is clicked, not when the listener is built.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.tasks.ui.TaskType;

class OpenItemListener extends SelectionAdapter {
   final TaskType item;
   final ShellMenuBar owner;

   OpenItemListener(ShellMenuBar owner, TaskType task) {
      this.owner = owner;
      this.item = task;
   }

   @Override
   public void widgetSelected(SelectionEvent event) {
      this.owner.appWindow.runOperationOn(this.item, this.owner.connection.getConnectionInfo());
   }
}
