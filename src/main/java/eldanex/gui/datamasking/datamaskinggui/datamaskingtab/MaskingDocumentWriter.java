/*
 * Acts as a Sink in front of a delegate sink and masks each document with the given rules before
 * the delegate receives it. When masking is enabled, each document is masked as it arrives and
 * then held in a batch of up to 100. On each flush the shuffler runs first, so values queued for
 * shuffling are exchanged among the fields and written back, and only then is the batch forwarded.
 * Warnings about unsupported field maskings are built in the constructor and reported in open.
 * Calls are expected in the order open, writeDocument, finish, close: open creates the shuffler,
 * finish flushes the rest and writes the session log, and close releases the delegate, the
 * shuffler and the log file.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.task.CancellableTask;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.task.LogFileWriter;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.FieldType;
import t3.utils.output.console.OutputConsole;
import t3.utils.sqlexport.types.FieldDescriptor;
import t3.utils.export.task.sink.RowProgressListener;
import t3.utils.export.task.sink.Sink;

/**
 * Extends a document writer with masking functionality
 */
public class MaskingDocumentWriter implements Sink {
    /**
     * Opened in append-and-create mode from the log folder argument; stays null when that argument
     * is null or opening throws.
     */
    private final BufferedWriter logWriter;
    /**
     * When non-null, finish writes the session log here instead of to logWriter.
     */
    private final OutputConsole logFile;
    private final Sink delegate;
    /**
     * Raw list of MaskingVisitor; each document gets every rule applied in list order.
     */
    private final List rules;
    /**
     * Masked documents waiting to go to the delegate; holds at most BATCH_SIZE entries between
     * flushes.
     */
    private final List pendingDocuments = new ArrayList();
    private final static int BATCH_SIZE = 100;
    /**
     * Fixed at construction; when false, writeDocument forwards documents untouched, open creates
     * no shuffler and finish writes no log.
     */
    private final boolean maskingEnabled;
    private final List warnings;
    private final boolean skipLog;
    /**
     * Cleared in close when masking is enabled; while it is null, applyRule logs a warning and
     * leaves the field unmasked.
     */
    private CancellableTask session;
    private ShufflingBatch shuffler;

    /**
     * Constructor
     *
     * @param delegate receiver of written documents
     * @param rules the masking rules
     * @param session the data masking session
     * @param logFile defines the log to append to
     * @param logFolder the file to append the log to
     * @param warnWhenMaskingFails enables masking regardless of the rules
     * @param skipLog Skip writing data masking log
     */
    MaskingDocumentWriter(final Sink delegate, final List rules, final CancellableTask session, final OutputConsole logFile,
                          final File logFolder, final boolean warnWhenMaskingFails, final boolean skipLog) {
        this.delegate = delegate;
        this.rules = rules;
        this.session = session;
        this.logFile = logFile;
        // openLog swallows IO errors, so a log file that cannot be opened does not stop
        // construction.
        this.logWriter = this.openLog(logFolder);
        this.warnings = collectUnsupportedWarnings(rules);
        // Example: with warnWhenMaskingFails false, one unsupported field and skipLog false this
        // gives true, so the warning reaches the log; with skipLog true and no rule whose
        // hasMasking is true it gives false, and documents pass through unmasked.
        this.maskingEnabled = warnWhenMaskingFails || (!this.warnings.isEmpty() && !skipLog) || hasMaskedRules(rules);
        this.skipLog = skipLog;
    }

    @Override
    public void open() {
        if (this.maskingEnabled) {
            this.shuffler = MaskingHelper.createShuffler();
        }

        // Runs whether or not masking is enabled, so unsupported-field warnings are reported even
        // when documents pass through; each one goes to the logger and, if a session exists, to
        // its log.
        logWarnings();

        this.delegate.open();
    }

    private void logWarnings() {
        for (final String message : (List<String>)this.warnings) {
            Logger.warn(message);

            if (this.session != null) {
                this.session.getLog().addWarning(LogEntry.message(message));
            }
        }
    }

    private static List collectUnsupportedWarnings(final List rules) {
        final List warnings = new ArrayList<>();

        for (final MaskingVisitor rule : (List<MaskingVisitor>)rules) {
            for (final FieldMasking fieldMasking : rule.getFieldMaskings()) {
                if (fieldMasking.isUnsupported()) {
                    warnings.add(describeUnsupportedField(rule, fieldMasking));
                }
            }
        }

        return warnings;
    }

    private static String describeUnsupportedField(final MaskingVisitor rule, final FieldMasking fieldMasking) {
        final FieldDescriptor collection = rule.getCollection();
        final FieldType fieldType = fieldMasking.getMongoType().toFieldType();
        final String originalMethod = fieldMasking.getUnsupportedMethod();
        // The path comes from the rule's collection descriptor, or 'unknown' if that is null; for
        // a plain field with no recorded method the result reads "Field 'unknown' (<type>) has no
        // data masking technique recorded. The field will not be masked."
        final String fieldLabel = "Field '" + (collection == null ? "unknown" : collection.getPath()) +
            "' (" + fieldType.getDescription() + ")";

        final String techniqueNote = originalMethod == null
            ? " has no data masking technique recorded."
            : " has a data masking technique this version does not support (" + originalMethod + ").";

        // Only array and object fields get the extra note about rules on nested fields.
        final String nestedNote = (fieldType == FieldType.ARRAY || fieldType == FieldType.OBJECT)
            ? " Rules on its nested fields apply instead." : "";

        return fieldLabel + techniqueNote + " The field will not be masked." + nestedNote;
    }

    @Override
    public void writeDocument(final DocumentAttribute documentAttribute,
                              final RowProgressListener progressListener) {
        if (!this.maskingEnabled) {
            this.delegate.writeDocument(documentAttribute, progressListener);

            return;
        }

        // Rules are applied to the root returned by getDocument, and that root, not the argument,
        // is what gets queued.
        final DocumentAttribute document = documentAttribute.getDocument();

        for (final MaskingVisitor maskingVisitor : (List<MaskingVisitor>)this.rules) {
            applyRule(document, maskingVisitor);
        }

        // The check comes before the add, so the 101st document flushes the first 100 and then
        // becomes the sole pending entry; the shuffle values it queued in applyRule just above are
        // shuffled in that flush.
        if (this.pendingDocuments.size() >= BATCH_SIZE) {
            flushPending();
        }

        this.pendingDocuments.add(PendingDocument.of(document, progressListener));
    }

    private void applyRule(final DocumentAttribute document, final MaskingVisitor maskingVisitor) {
        if (this.session == null) {
            // Logged once per rule per document; the document is still queued, unmasked for this
            // rule.
            Logger.warn("No data masking session instantiated");

            return;
        }

        MaskingHelper.maskField(document, maskingVisitor, this.session, this.shuffler);
    }

    @Override
    public void finish(final RowProgressListener progressListener) {
        if (this.maskingEnabled) {
            // Flushes the last partial batch so that every masked document is written before the
            // delegate finishes.
            flushPending();
            this.pendingDocuments.clear();
        }

        this.delegate.finish(progressListener);

        if (this.maskingEnabled && !this.skipLog && this.session != null) {
            // The console log wins over the file writer when both exist; the third argument is
            // true exactly when the file writer is the target.
            LogFileWriter.write(this.session.getLog(), this.logFile != null ? this.logFile : this.logWriter,
                                this.logFile == null);
        }

        // Frees queued shuffle pairs; close repeats this without effect because the shuffler is
        // then null.
        clearShuffler();
    }

    private void clearShuffler() {
        if (this.shuffler != null) {
            this.shuffler.clear();
            this.shuffler = null;
        }
    }

    private void flushPending() {
        // Shuffling runs before forwarding, so the listener set in MaskingHelper.createShuffler
        // has already written the shuffled values into the fields before the documents leave.
        if (this.shuffler != null) {
            this.shuffler.start(this.session);
        }

        this.pendingDocuments.forEach((Consumer<PendingDocument>)u -> {
            u.applyTo(this.delegate);
        });

        this.pendingDocuments.clear();
    }

    @Override
    public void close() {
        try {
            this.delegate.close();
        } finally {
            clearShuffler();

            if (this.maskingEnabled) {
                this.session = null;
                closeLog();
            }
        }
    }

    private BufferedWriter openLog(final File logFile) {
        BufferedWriter logWriter = null;

        // A null folder or an IOException leaves the writer null, which closeLog checks for.
        if (logFile != null) {
            try {
                logWriter = Files.newBufferedWriter(logFile.getAbsoluteFile().toPath(), StandardCharsets.UTF_8,
                    StandardOpenOption.APPEND, StandardOpenOption.CREATE);
            } catch (final IOException e) {
                //  Simply don't log.
            }
        }

        return logWriter;
    }

    private void closeLog() {
        if (this.logWriter != null) {
            try {
                this.logWriter.close();
            } catch (final IOException e) {
                Logger.warn(e, "Exception while closing data masking log writer.");
            }
        }
    }

    private boolean hasMaskedRules(final List rules) {
        // True when at least one rule reports hasMasking; an empty rule list gives false.
        return ((List<MaskingVisitor>) rules).stream().anyMatch(MaskingVisitor::hasMasking);
    }
}
