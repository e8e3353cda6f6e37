/*
 * On each selection, runs the SourceTargetRow's onRun, reading the field at click time, so a later
 * reassignment takes effect.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunTaskListener extends SelectionAdapter {
   final SourceTargetRow task;

   RunTaskListener(SourceTargetRow client) {
      this.task = client;
   }

   @Override
   public void widgetSelected(SelectionEvent event) {
      this.task.onRun.run();
   }
}
