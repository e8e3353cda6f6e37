/*
 * Editing helpers for an SWT Text that delete or replace text around the caret. Each one rebuilds
 * the whole string and then places the caret just after the change.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

final class TextSelectionHelper {
private TextSelectionHelper() {
}

static void backspace(Text text) {
	deleteAtCaret(text, true);
}

static void deleteForward(Text text) {
	deleteAtCaret(text, false);
}

private static void deleteAtCaret(Text text, boolean backspace) {
	Point selection = getOrderedSelection(text);
	if (selection.y > selection.x) {
		replaceRange(text, selection.x, selection.y, "");
		return;
	}
	// With no selection, backspace at position 0 and forward delete at the end do nothing.
	if (backspace && selection.x <= 0) {
		return;
	}
	if (!backspace && selection.x >= text.getCharCount()) {
		return;
	}
	// Backspace removes the character before the caret and forward delete removes the one after
	// it. With the caret at 3 in "abcde", they give "abde" and "abce".
	int replaceStart = backspace ? selection.x - 1 : selection.x;
	int replaceEnd = backspace ? selection.x : selection.x + 1;
	replaceRange(text, replaceStart, replaceEnd, "");
}

static void replaceSelection(Text text, String replacement) {
	Point selection = getOrderedSelection(text);
	replaceRange(text, selection.x, selection.y, replacement);
}

/**
 * Orders the endpoints so that start is never greater than end, whichever way the user dragged.
 */
private static Point getOrderedSelection(Text text) {
	Point selection = text.getSelection();
	int start = Math.min(selection.x, selection.y);
	int end = Math.max(selection.x, selection.y);
	return new Point(start, end);
}

private static void replaceRange(Text text, int start, int end, String replacement) {
	String currentText = nullToEmpty(text.getText());
	// Start is clamped to the text length and end to between start and the length, so out-of-range
	// indices cannot make substring throw.
	int clampedStart = Math.max(0, Math.min(start, currentText.length()));
	int clampedEnd = Math.max(clampedStart, Math.min(end, currentText.length()));
	String updatedText = currentText.substring(0, clampedStart) + replacement + currentText.substring(clampedEnd);
	text.setText(updatedText);
	// The caret lands just after the inserted text; replacing [1,3) with "XY" leaves it at 3.
	text.setSelection(clampedStart + replacement.length());
}

private static String nullToEmpty(String value) {
	return value == null ? "" : value;
}

}
