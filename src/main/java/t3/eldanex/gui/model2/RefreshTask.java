/*
 * Timer task whose run hands the panel's runScheduledRefresh to SwtUtils.asyncExec instead of
 * calling it on the timer thread.
 */
package t3.eldanex.gui.model2;

import java.util.TimerTask;

import t3.utils.swt.SwtUtils;

class RefreshTask extends TimerTask {
   final TransformPanel owner;

   RefreshTask(TransformPanel owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
         SwtUtils.asyncExec(() -> {
            owner.runScheduledRefresh();
         });
   }
}
