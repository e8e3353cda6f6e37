package app.query.lookup;

/** The counts of first looks of a registry at one moment. */
public record StatsSnapshot(int started, int finished, int failed, int stopped, int running) {
}
