package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.task;

import java.util.ArrayList;
import java.util.List;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.LogEntry;

/** The log of one masking run: warnings first, then the entries, in the order they came. */
public final class Notifier {

    private final List<LogEntry> entries = new ArrayList<>();
    private final List<LogEntry> warnings = new ArrayList<>();

    /**
     * Synchronized, so the run can add while another thread reads.
     */
    public synchronized void add(LogEntry entry) {
        entries.add(entry);
    }

    public synchronized void addWarning(LogEntry entry) {
        warnings.add(entry);
    }

    public synchronized List<LogEntry> getEntries() {
        // Returns a copy, so callers can iterate while the run still adds.
        return new ArrayList<>(entries);
    }

    public synchronized List<LogEntry> getWarnings() {
        return new ArrayList<>(warnings);
    }
}
