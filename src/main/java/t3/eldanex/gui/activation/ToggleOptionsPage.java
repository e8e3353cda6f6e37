package t3.eldanex.gui.activation;

import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.widgets.Button;

/**
 * A page whose options are switched on or off by a pair of radio buttons; the selection
 * listeners enable or disable the options' controls accordingly.
 */
public abstract class ToggleOptionsPage extends ActivationBasePage {

  Button enableRadio;

  Button disableRadio;

  protected ToggleOptionsPage(String pageName) {
    super(pageName);
  }

  /**
   * Returns the inherited container unchanged. The override only makes it public for callers
   * outside the page.
   */
  @Override
  public IWizardContainer getContainer() {
    return super.getContainer();
  }
}
