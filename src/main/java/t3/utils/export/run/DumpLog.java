package t3.utils.export.run;

import java.util.regex.Pattern;

/**
 * mongodump's log lines the export reads: a finished collection and a failure.
 */
final class DumpLog {

    private DumpLog() {
    }

    /** e.g. "2024-01-01T00:00:00.000+0000	done dumping shop.orders (2 documents)" */
    static final Pattern DONE = Pattern.compile("^\\S*\\s*done dumping (?<ns>\\S+) \\((?<count>\\d+) documents?\\)\\s*$");

    /** e.g. "2024-01-01T00:00:00.000+0000	Failed: ..." */
    static final Pattern FAILED = Pattern.compile("^\\S*\\s*Failed: (?<message>.*)$");
}
