package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

/** "Change query": hands the answer's text to the transcript's owner, which applies it to its tab. */
class InsertCodeListener extends SelectionAdapter {

	final ChatTranscript controller;
	final Text textField;

	InsertCodeListener(ChatTranscript controller, Text textField) {
		this.controller = controller;
		this.textField = textField;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (controller.onMessage != null) {
			controller.onMessage.accept(textField.getText());
		}
	}
}
