package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.widgets.Text;

/** Replaces the whole text of the prompt field and puts the caret at the given position. */
record EditorReplaceCommand(String text, int caret) {

	void applyTo(Text widget) {
		widget.setText(text);
		// The caret is clamped to the text: 12 on a 5-character text puts it at 5, and -3 puts it
		// at 0.
		widget.setSelection(Math.max(0, Math.min(caret, text.length())));
	}
}
