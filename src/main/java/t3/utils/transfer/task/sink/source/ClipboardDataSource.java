package t3.utils.transfer.task.sink.source;

import java.io.StringWriter;
import java.io.Writer;
import java.util.function.Consumer;

import app.utils.ClipboardUtil;

/**
 * Export text collected in memory and put on the clipboard when closed.
 */
public final class ClipboardDataSource implements TextOutput {

    private final Consumer<String> clipboard;
    private StringWriter writer;

    public ClipboardDataSource() {
        // By default the text goes to the system clipboard.
        this(ClipboardUtil::copy);
    }

    /** With another receiver of the text, e.g. for a preview. */
    public ClipboardDataSource(Consumer<String> clipboard) {
        this.clipboard = clipboard;
    }

    @Override
    public void open() {
        // Each open starts an empty buffer, dropping text from an earlier run.
        writer = new StringWriter();
    }

    @Override
    public Writer getWriter() {
        return writer;
    }

    @Override
    public String getDisplayString() {
        return "Clipboard";
    }

    @Override
    public void close() {
        // Closing without an open does nothing; a second close hands the same text over again.
        if (writer != null) {
            clipboard.accept(writer.toString());
        }
    }
}
