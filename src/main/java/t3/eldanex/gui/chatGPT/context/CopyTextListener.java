/*
 * Copies the text field's contents to the clipboard on each selection; the text is read when
 * clicked, so later edits to the field are included.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

import app.utils.ClipboardUtil;

class CopyTextListener extends SelectionAdapter {

final Text textField;
final ChatTranscript controller;

CopyTextListener(
		final ChatTranscript controller,
		final Text textField
) {
	this.controller = controller;
	this.textField = textField;
}

@Override
public void widgetSelected(SelectionEvent e) {
	ClipboardUtil.copyText(textField.getText());
}
}
