package t3.utils.conversion.transfer;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;

/**
 * What the clipboard holds, as far as a paste of documents reads it: its text, if any.
 */
public final class ClipboardContent {

	private final String text;

	private ClipboardContent(String text) {
		this.text = text;
	}

	/** Reads the clipboard; must run on the UI thread. */
	public static ClipboardContent read(Display display) {
		Clipboard clipboard = new Clipboard(display);
		try {
			// SWT gives null when the clipboard holds no text, so getText can be null.
			return new ClipboardContent((String) clipboard.getContents(TextTransfer.getInstance()));
		} finally {
			// Each read makes its own native clipboard, which is disposed even when reading fails.
			clipboard.dispose();
		}
	}

	/**
	 * Lets a paste be built from text that did not come from the clipboard.
	 */
	public static ClipboardContent ofText(String text) {
		return new ClipboardContent(text);
	}

	public String getText() {
		return text;
	}
}
