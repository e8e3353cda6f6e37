package t3.model;

/**
 * How reading a stored task reports a file it cannot read: SILENT only logs it, REPORT also keeps
 * the reason on the InvalidDataItem to show.
 */
public enum LoadMode {
    /**
     * DataItemLoader checks only for REPORT.
     */
    SILENT, REPORT
}
