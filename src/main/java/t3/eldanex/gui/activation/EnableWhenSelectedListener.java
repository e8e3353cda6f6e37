package t3.eldanex.gui.activation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.SwtUtils;

class EnableWhenSelectedListener
  extends SelectionAdapter {

  final Composite optionContent;

  final ToggleOptionsPage wizard;

  EnableWhenSelectedListener(ToggleOptionsPage wizard, Composite optionContent) {
    this.wizard = wizard;
    this.optionContent = optionContent;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    if (wizard.enableRadio.getSelection()) {
      SwtUtils.setEnabledRecursively(optionContent, true);
    }
    wizard.getContainer().updateButtons();
  }
}
