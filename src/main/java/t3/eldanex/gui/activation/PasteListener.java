/*
 * Handles ActivationCodePage's paste button: it reads the clipboard as a String and, when that is
 * not null, replaces the code field's text, which fires the field's modify listener.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.ClipboardUtil;

class PasteListener
  extends SelectionAdapter {

  final ActivationCodePage owner;

  PasteListener(ActivationCodePage owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    String toPaste = (String) ClipboardUtil.getContents();
    if (toPaste != null) {
      owner.activationCodeText.setText(toPaste);
    }
  }
}
