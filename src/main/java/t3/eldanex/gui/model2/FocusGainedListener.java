/*
 * Forwards every focus-gained event from the control it is registered on to the owning panel's
 * onFocusGained.
 */
package t3.eldanex.gui.model2;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class FocusGainedListener extends FocusAdapter {
   final TransformPanel owner;

   FocusGainedListener(TransformPanel owner) {
      this.owner = owner;
   }

   @Override
   public void focusGained(FocusEvent event) {
      owner.onFocusGained();
   }
}
