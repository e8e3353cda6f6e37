package t3.eldanex.gui.support;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The set of log files that will be attached to the support ticket: which are available, which the user has
 * dismissed via their chip's {@code x}, and whether the "Attach application logs" checkbox is on.
 * <p>
 * Pure selection state with no UI dependency. The dismissal memory is keyed by {@link LogFile#key()}.
 */
final class AttachmentSelection
{
    /** The most files kept from a listing (see {@link #setAvailableFiles(List)}). */
    static final int MAX_ATTACHMENTS = 20;

    private List<LogFile> availableFiles = List.of();
    /**
     * Keys rather than LogFile objects, so a dismissal survives a rescan that yields new LogFile
     * instances.
     */
    private final Set<String> dismissedKeys = new HashSet<>();
    /**
     * On by default; the checkbox takes its initial state from here.
     */
    private boolean attachLogs = true;

    boolean isAttachLogs()
    {
        return attachLogs;
    }

    /**
     * Turns application-log attachments on or off. Turning them back <i>on</i> restores every chip the user
     * had dismissed; turning them off keeps the dismissal memory until then.
     */
    void setAttachLogs(boolean attachLogs)
    {
        this.attachLogs = attachLogs;
        if (attachLogs) dismissedKeys.clear();
    }

    /** Records the available files, keeping only the first {@value #MAX_ATTACHMENTS}. */
    void setAvailableFiles(List<LogFile> files)
    {
        // The cap applies before dismissals, so dismissing a chip never brings in a 21st file. The
        // stored list is unmodifiable.
        availableFiles = files.stream().limit(MAX_ATTACHMENTS).toList();
    }

    /** Removes a file from the attachment set by dismissing its chip. */
    void dismiss(LogFile file)
    {
        dismissedKeys.add(Objects.requireNonNull(file).key());
    }

    /**
     * The log files still to be attached: the kept available files, minus any the user dismissed.
     * The 20-file cap is applied when the files are recorded via {@link #setAvailableFiles(List)}.
     * Empty when {@code Attach application logs} is off.
     */
    List<LogFile> attachedFiles()
    {
        // Dismissals are kept while this is off and cleared when it is turned back on.
        if (!attachLogs) return List.of();
        return availableFiles.stream()
                .filter(f -> !dismissedKeys.contains(f.key()))
                .toList();
    }
}
