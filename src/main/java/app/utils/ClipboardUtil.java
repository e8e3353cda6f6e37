package app.utils;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Reads and writes plain text on the system clipboard. Callable from any thread: the work is done
 * on the display thread.
 */
public final class ClipboardUtil {

	private ClipboardUtil() {
	}

	/** Puts the text on the clipboard; null or empty text leaves the clipboard unchanged. */
	public static void copy(String text) {
		if (text == null || text.isEmpty()) return;
		onDisplay(display -> {
			// A Clipboard holds system resources, so it is disposed in finally even when setting
			// fails.
			Clipboard clipboard = new Clipboard(display);
			try {
				clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
			} finally {
				clipboard.dispose();
			}
		});
	}

	public static void copyText(String text) {
		copy(text);
	}

	public static void setText(String text) {
		copy(text);
	}

	public static void setContents(String text) {
		copy(text);
	}

	public static void copyToClipboard(String text) {
		copy(text);
	}

	/** The text on the clipboard, or null if it holds none. */
	public static Object getContents() {
		// A one-element array lets the lambda hand the value back out.
		Object[] result = new Object[1];
		onDisplay(display -> {
			Clipboard clipboard = new Clipboard(display);
			try {
				result[0] = clipboard.getContents(TextTransfer.getInstance());
			} finally {
				clipboard.dispose();
			}
		});
		return result[0];
	}

	private static void onDisplay(java.util.function.Consumer<Display> work) {
		Display display = Display.getDefault();
		// On the display thread the work runs at once. From another thread, syncExec blocks the
		// caller until the display thread has run it, so result[0] is set before getContents
		// returns.
		if (display.getThread() == Thread.currentThread()) work.accept(display);
		else display.syncExec(() -> work.accept(display));
	}
}
