package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * The endpoint can be edited only while the Access Manager is chosen.
 */
class AccessManagerToggleListener extends SelectionAdapter {
   final AuthenticationPanel panel;

   AccessManagerToggleListener(AuthenticationPanel p) {
      super();
      panel = p;
   }

   /**
    * Needs to be added to a Button; its check state enables or disables the endpoint.
    */
   @Override
   public void widgetSelected(final SelectionEvent event) {
      panel.setEndpointEnabled(((Button) event.widget).getSelection());
   }
}
