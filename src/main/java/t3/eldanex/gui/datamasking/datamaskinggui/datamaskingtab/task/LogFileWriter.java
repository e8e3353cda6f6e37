package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.task;

import java.io.BufferedWriter;
import java.io.IOException;

import org.pmw.tinylog.Logger;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.LogEntry;
import t3.utils.output.console.OutputConsole;

/** Writes the log of a masking run to a file or to a console. */
public final class LogFileWriter {

    private LogFileWriter() {
    }

    /**
     * @param log the run's log.
     * @param target a {@link BufferedWriter} when {@code toFile}, else a {@link OutputConsole} console;
     *               null writes nothing.
     * @param toFile which of the two the target is.
     */
    public static void write(Notifier log, Object target, boolean toFile) {
        // With no log or no target, it returns without writing or failing.
        if (log == null || target == null) {
            return;
        }
        try {
            // Warnings are written before the entries, whatever order they arrived in.
            for (LogEntry warning : log.getWarnings()) {
                line(target, toFile, "WARNING: " + warning);
            }
            for (LogEntry entry : log.getEntries()) {
                line(target, toFile, entry.toString());
            }
            // The writer is flushed but not closed; closing it stays with the caller.
            if (toFile) {
                ((BufferedWriter) target).flush();
            }
        } catch (IOException e) {
            // A write failure is only logged, and lines written before it stay written.
            Logger.warn(e, "Could not write the data masking log");
        }
    }

    private static void line(Object target, boolean toFile, String text) throws IOException {
        if (toFile) {
            // The target must match toFile; a mismatch throws ClassCastException, which is not
            // caught here.
            BufferedWriter writer = (BufferedWriter) target;
            writer.write(text);
            writer.newLine();
        } else {
            ((OutputConsole) target).println(text);
        }
    }
}
