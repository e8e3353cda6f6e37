package pii.page;

/**
 * Ceilings of one scan request: records, bytes (framing included) and distinct paths, and the
 * distinct keys one record may carry.
 */
record ChunkLimits(int maxRecords, int maxBytes, int maxPaths, int maxKeys) {

    /** 200 records, 1 MiB, 4,096 paths per request; 2,048 keys per record. */
    static final ChunkLimits DEFAULT = new ChunkLimits(200, 1 << 20, 4096, 2048);
}
