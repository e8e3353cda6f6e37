/*
 * Plain Composite subclass that adds no behaviour; ActivationCodePage uses it as its content
 * container.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.widgets.Composite;

public class InputComposite
    extends Composite {

  public InputComposite(Composite parent, int style) {
    super(parent, style);
  }


}
