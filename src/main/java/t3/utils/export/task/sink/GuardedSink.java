/*
 * Adapts a text output source and an output target to the Sink contract. open opens the source and
 * then hands it to the target; close works in reverse order, target first. Every failure is
 * rethrown as ExportException, with a message built from the display strings. finish and the
 * progress listener are not used.
 */
package t3.utils.export.task.sink;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

import t3.utils.document.DocumentAttribute;
import t3.utils.export.task.ExportException;
import t3.utils.transfer.task.sink.source.TextOutput;
import t3.utils.transfer.task.sink.target.OutputTarget;

public final class GuardedSink implements Sink {

    private final OutputTarget target;
    private final TextOutput source;

    public GuardedSink(final OutputTarget target, final TextOutput source) {
        this.target = target;
        this.source = source;
    }

    @Override
    public void open() {
        try {
            source.open();
        }
        catch (final Throwable e) {
            String message = "Couldn't open " + source.getDisplayString();
            throw new ExportException(message, e);
        }

        try {
            target.open(source);
        }
        catch (final Throwable e) {
            // If the target cannot open, the source that already opened is closed quietly so it is
            // not left open.
            IOUtils.closeQuietly(source);
            String message = "Couldn't open " + target.getDisplayString() + " for " + source.getDisplayString();
            throw new ExportException(message, e);
        }
    }

    @Override
    public void close() {
        try {
            // The target is closed first because it was opened on the source.
            target.close();
        } catch (final IOException e) {
            String message = "Couldn't properly close " + target.getDisplayString() + " for " + source.getDisplayString();
            throw new ExportException(message, e);
        }

        try {
            source.close();
        } catch (final IOException e) {
            String message = "Couldn't properly close " + source.getDisplayString();
            throw new ExportException(message, e);
        }
    }

    @Override
    public void writeDocument(final DocumentAttribute document, final RowProgressListener rowProgressListener)
            throws ExportException {
        try {
            // Only IOException is wrapped; the row listener is not passed on.
            target.write(document);
        } catch (final IOException e) {
            String message = "Couldn't write to " + target.getDisplayString() + " for " + source.getDisplayString();
            throw new ExportException(message, e);
        }
    }

    @Override
    public String getWarning() {
        return target.getWarning();
    }

}
