package t3.utils.transfer.task.sink.source;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

/**
 * Where an export's text goes: a file, or the clipboard. It is opened before and closed after the
 * output target writing into it.
 */
public interface TextOutput extends Closeable {

    /**
     * Called before the output target takes the writer.
     */
    void open() throws IOException;

    /** The writer to write the output text to; valid between open and close. */
    Writer getWriter();

    /**
     * The name shown to the user: the file path or "Clipboard".
     */
    String getDisplayString();
}
