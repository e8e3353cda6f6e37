package pii.page;

/**
 * Limits on the values sent for one record: string length in code points, elements per array and
 * nesting depth. Content past a limit is not sent and is hidden unscanned.
 */
record ScanSettings(int maxStringLength, int maxArrayElements, int maxDepth) {

    /** 1,024 code points per string, 100 elements per array, 20 levels. */
    static final ScanSettings DEFAULT = new ScanSettings(1024, 100, 20);
}
