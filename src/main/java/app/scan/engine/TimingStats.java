package app.scan.engine;

/** The times of one engine load, for the ready log line, and the scan permits it serves. */
record TimingStats(long loadMillis, long warmUpMillis, long totalMillis, int permits) {
}
