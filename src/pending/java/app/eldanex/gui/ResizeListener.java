/*
 * On every resize, recomputes the owner's layout. Then, unless the sash form is already disposed,
 * it saves the current sash weights under the owner's layoutKey through QueryModel.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

import t3.eldanex.mongodb.query.model.QueryModel;

class ResizeListener extends ControlAdapter {
   final ActivatableTool owner;

   ResizeListener(ActivatableTool owner) {
      this.owner = owner;
   }

   public void controlResized(ControlEvent event) {
      this.owner.updateLayout();
      if (!this.owner.sashForm.isDisposed()) {
         QueryModel.saveWeights(this.owner.layoutKey, this.owner.sashForm.getWeights());
      }
   }
}
