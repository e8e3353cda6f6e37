/*
 * When the Exit button is pressed, ends the whole program with status 0 if the wizard's
 * confirmLeave agrees; otherwise the wizard stays open.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ExitSelectionListener extends SelectionAdapter {
  final ActivationWizard wizard;

  ExitSelectionListener(ActivationWizard wizard) {
    this.wizard = wizard;
  }

  public void widgetSelected(SelectionEvent e) {
    if (this.wizard.confirmLeave()) {
      System.exit(0);
    }
  }
}
