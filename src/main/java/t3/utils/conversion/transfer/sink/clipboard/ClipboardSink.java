/*
 * Collects documents through a JSON format and puts the whole text on the clipboard in close, once
 * the transfer's copy loop has ended.
 */
package t3.utils.conversion.transfer.sink.clipboard;

import org.bson.Document;
import org.eclipse.swt.widgets.Shell;

import app.utils.ClipboardUtil;
import t3.utils.conversion.transfer.DocumentSink;
import t3.utils.conversion.transfer.sink.format.JsonSinkFormat;

/**
 * Puts the transferred documents on the clipboard, as the format writes them, once all are written.
 */
public class ClipboardSink implements DocumentSink {

	private final Shell shell;
	private final JsonSinkFormat format;

	public ClipboardSink(Shell shell, JsonSinkFormat format) {
		this.shell = shell;
		this.format = format;
	}

	@Override
	public void write(Document document) {
		format.write(document);
	}

	@Override
	public void close() {
		String text = format.getText();
		// close runs on a transfer thread, so the clipboard is set through syncExec on the UI
		// thread, and the transfer waits until that is done.
		shell.getDisplay().syncExec(() -> ClipboardUtil.setContents(text));
	}

	@Override
	public String summary() {
		return format.getCount() + " document(s) copied to the clipboard.";
	}
}
