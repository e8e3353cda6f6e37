package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.io.File;
import java.util.List;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.task.CancellableTask;
import t3.utils.export.task.sink.Sink;
import t3.utils.output.console.OutputConsole;

/**
 * Builds the writer of one masking copy: the target sink behind a {@link MaskingDocumentWriter}
 * with the rules, the run and where its log goes.
 */
public final class MaskingWriterBuilder {

    private final Sink delegate;
    private final List rules;
    private final OutputConsole console;
    private File logFile;
    private boolean warnWhenMaskingFails;
    private boolean skipLog;
    private CancellableTask task;
    private MaskingDocumentWriter writer;

    private MaskingWriterBuilder(Sink delegate, List rules, OutputConsole console) {
        this.delegate = delegate;
        this.rules = rules;
        this.console = console;
        // Without a console the log goes to a file only when one is given.
        this.skipLog = console == null;
    }

    /**
     * @param delegate receives the masked documents.
     * @param rules the masking rules, see {@link MaskingMethod#getMasks()}.
     * @param console the console the log is written to, or null.
     */
    public static MaskingWriterBuilder create(Sink delegate, List rules, OutputConsole console) {
        return new MaskingWriterBuilder(delegate, rules, console);
    }

    /** Writes the log to this file (appending) as well. */
    public MaskingWriterBuilder logTo(File file) {
        this.logFile = file;
        // Recomputed on each call: passing null turns the log off again when there is no console.
        this.skipLog = console == null && file == null;
        return this;
    }

    public MaskingWriterBuilder warnWhenMaskingFails(boolean warn) {
        this.warnWhenMaskingFails = warn;
        return this;
    }

    /**
     * Must run before getWriter and getTask, which return null until then; each call makes a fresh
     * task and writer, and settings changed afterwards reach only the next writer.
     */
    public MaskingWriterBuilder prepare() {
        task = new CancellableTask();
        writer = new MaskingDocumentWriter(delegate, rules, task, console, logFile, warnWhenMaskingFails, skipLog);
        return this;
    }

    public MaskingDocumentWriter getWriter() {
        return writer;
    }

    public CancellableTask getTask() {
        return task;
    }
}
