/*
 * Selection listener for a radio on a ToggleOptionsPage. When the page's disable radio ends up
 * selected, it recursively disables the option content. On every selection it asks the wizard
 * container to re-check its buttons.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.SwtUtils;

class DisableWhenUnselectedListener
  extends SelectionAdapter {

  final Composite optionContent;

  final ToggleOptionsPage wizard;

  DisableWhenUnselectedListener(ToggleOptionsPage wizard, Composite optionContent) {
    this.wizard = wizard;
    this.optionContent = optionContent;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    if (wizard.disableRadio.getSelection()) {
      SwtUtils.setEnabledRecursively(optionContent, false);
    }
    wizard.getContainer().updateButtons();
  }
}
